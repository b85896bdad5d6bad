/*
 * Non-cancelable progress dialog that runs a BottomLoadingDrawable under its notice text, in the
 * configured button colour. The drawable is built and sized in the constructor, attached and
 * started in initViews, and stopped in dismiss.
 */
package com.fenberio.installer.dialog;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenberio.installer.InstallApplication;
import com.fenberio.installer.R;
import com.fenberio.installer.drawable.BottomLoadingDrawable;
import com.fenberio.installer.utils.DisplayUtils;

/**
 * 安装中弹窗 (底部loading动画)
 */
public class DlgInstalling extends BaseAlertDialog {
    private BottomLoadingDrawable mBottomLoadingDrawable;

    public DlgInstalling(Context context) {
        super(context);
        // Built before onCreate so that initViews can attach it to the ImageView.
        this.mBottomLoadingDrawable = new BottomLoadingDrawable(mConfigBean.mainBtnColor);
        this.mBottomLoadingDrawable.setWidth(context.getResources().getDimensionPixelOffset(R.dimen.dimens_dlg_install_loading_width));
        this.mBottomLoadingDrawable.setStrokeWidth(DisplayUtils.ins.dip2px(4.0f));
        setTouchCancel(false);
    }

    @Override
    protected void initViews(View convertView) {
        ImageView imageView = convertView.findViewById(R.id.dlg_install_ing_animation);
        imageView.setImageDrawable(this.mBottomLoadingDrawable);
        // Makes the drawable's invalidations redraw this ImageView, which is what lets the
        // animation advance.
        this.mBottomLoadingDrawable.setCallback(imageView);
        this.mBottomLoadingDrawable.show(true);
        ((TextView) convertView.findViewById(R.id.dlg_install_ing_notice)).setTextColor(InstallApplication.mApp.mConfigBean.mainBtnColor);
    }

    public void dismiss() {
        super.dismiss();
        // Stops the animation once the window is gone. This runs on every dismiss, including
        // BaseAlertDialog.release.
        this.mBottomLoadingDrawable.show(false);
    }

    protected int getLayoutRes() {
        return R.layout.dlg_install_ing;
    }
}
