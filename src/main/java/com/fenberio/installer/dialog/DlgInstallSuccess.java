/*
 * Non-cancelable dialog shown after a successful install. It picks the Chinese or English notice
 * from the config by locale and offers to launch the installed game or to close.
 */
package com.fenberio.installer.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.fenberio.installer.R;
import com.fenberio.installer.utils.AppUtils;
import com.fenberio.installer.widget.DlgTwoBtn;

/**
 * 安装成功弹窗
 */
public class DlgInstallSuccess extends BaseAlertDialog {
    private final String mGamePkg;

    public DlgInstallSuccess(Context context, String gamePkg) {
        super(context);
        this.mGamePkg = gamePkg;
        setTouchCancel(false);
    }

    @Override
    protected void initViews(View convertView) {
        TextView tvInstallSuccessNotice = findViewById(R.id.dlg_install_success_notice);
        if (AppUtils.isSimpleCHN(mContext)) {
            tvInstallSuccessNotice.setText(mConfigBean.installSuccessNotice);
        } else {
            tvInstallSuccessNotice.setText(mConfigBean.installSuccessEnNotice);
        }
        DlgTwoBtn twoBtn = findViewById(R.id.dlg_two_btn);
        twoBtn.setCancelText(getString(R.string.dlg_cancel));
        twoBtn.setCancelClick(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });
        twoBtn.setSureColor(mConfigBean.mainBtnColor);
        twoBtn.setSureText(getString(R.string.text_launch));
        twoBtn.setSureClick(new View.OnClickListener() {
            public void onClick(View v) {
                // Falls back to the configured package name only when no package was passed in.
                // The button does not dismiss the dialog.
                AppUtils.openApp(mContext, mGamePkg != null ? mGamePkg : mConfigBean.packageName);
            }
        });
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.dlg_install_success;
    }
}
