/*
 * Blocking dialog shown when the required channel app is missing. It offers two ways out: quit the
 * whole process, or open mSiteUrl in an external viewer. setCancelable(false) means the back key
 * and outside touches cannot close it.
 */
package com.fenberio.installer.dialog;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.fenberio.installer.R;
import com.fenberio.installer.utils.ToastUtils;
import com.fenberio.installer.widget.DlgTwoBtn;

/**
 * 渠道未安装提示弹窗
 */
public class DlgChannelNeed extends BaseAlertDialog {
    private final String mChannelName;
    private final String mSiteUrl;

    public DlgChannelNeed(Context context, String channelName, String siteUrl) {
        super(context);
        this.mChannelName = channelName;
        this.mSiteUrl = siteUrl;
        setTouchCancel(false);
    }

    @Override
    protected void initViews(View convertView) {
        ((TextView) findViewById(R.id.dlg_channel_need_title)).setText(mChannelName);
        ((TextView) findViewById(R.id.dlg_channel_need_message)).setText(mContext.getString(R.string.dlg_channel_need_message, mChannelName));
        DlgTwoBtn twoBtn = findViewById(R.id.dlg_two_btn);
        twoBtn.setCancelText(getString(R.string.dlg_exists));
        twoBtn.setCancelClick(new View.OnClickListener() {
            public void onClick(View v) {
                // Ends the whole process, not only the dialog, so the installer cannot be used
                // without the channel app.
                System.exit(0);
            }
        });
        twoBtn.setSureColor(mConfigBean.mainBtnColor);
        twoBtn.setSureText(getString(R.string.dlg_go));
        twoBtn.setSureClick(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // The confirm button does not dismiss, so the dialog is still there when the
                    // user comes back.
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mSiteUrl)));
                } catch (Exception e) {
                    ToastUtils.ins.showLongToast(R.string.toast_open_failed);
                }
            }
        });
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.dlg_channel_need;
    }
}
