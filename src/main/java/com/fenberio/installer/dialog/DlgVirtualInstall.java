/*
 * Dialog telling the user that install is not possible in a virtual environment and showing a file
 * path. The user can close it or copy the path and close it. Unlike the other dialogs it keeps the
 * default cancelable behaviour.
 */
package com.fenberio.installer.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.fenberio.installer.R;
import com.fenberio.installer.utils.AppUtils;
import com.fenberio.installer.widget.DlgTwoBtn;

/**
 * 虚拟环境安装提示弹窗
 */
public class DlgVirtualInstall extends BaseAlertDialog {
    private final String mPath;

    public DlgVirtualInstall(Context context, String path) {
        super(context);
        this.mPath = path;
    }

    @Override
    protected void initViews(View convertView) {
        ((TextView) findViewById(R.id.dlg_virtual_message)).setText(R.string.err_virtual_env);
        ((TextView) findViewById(R.id.dlg_virtual_path)).setText(mPath);
        DlgTwoBtn twoBtn = findViewById(R.id.dlg_two_btn);
        twoBtn.setCancelText(getString(R.string.dlg_got_it));
        twoBtn.setCancelClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        twoBtn.setSureColor(mConfigBean.mainBtnColor);
        twoBtn.setSureText(getString(R.string.text_copy_path));
        twoBtn.setSureClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies first and then dismisses, so one tap both puts the path in the clipboard
                // and closes the dialog.
                AppUtils.copyText(mPath);
                dismiss();
            }
        });
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.dlg_virtual_install;
    }
}
