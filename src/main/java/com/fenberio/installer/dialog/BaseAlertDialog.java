/*
 * Template for the app's dialogs: a subclass supplies a layout id and wires its views, and the
 * final onCreate inflates, attaches and sets up that layout in a fixed order. show may be called
 * from any thread and posts itself to the main looper when needed. dismiss also unregisters the
 * dialog from DlgManagerHelper. Every instance reads the shared ConfigBean when it is constructed.
 */
package com.fenberio.installer.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.fenberio.installer.InstallApplication;
import com.fenberio.installer.bean.ConfigBean;
import com.fenberio.installer.utils.AppUtils;
import com.fenberio.installer.utils.DlgManagerHelper;
import com.fenberio.installer.utils.HandlerUtils;

public abstract class BaseAlertDialog extends AlertDialog {
    protected View convertView;
    protected BaseAlertDialog mDialog;
    protected Context mContext;
    /**
     * Field initialisers run before any constructor body, so the application object and its config
     * must already exist when a dialog is created.
     */
    protected ConfigBean mConfigBean = InstallApplication.mApp.mConfigBean;
    protected Handler mHandler = new Handler(Looper.getMainLooper());

    protected abstract int getLayoutRes();

    protected abstract void initViews(View convertView);

    protected void initData() {
    }

    protected BaseAlertDialog(Context context, int theme) {
        super(context, theme);
        this.mContext = context;
    }

    public BaseAlertDialog(Context context) {
        this(context, THEME_TRADITIONAL);
    }

    public BaseAlertDialog setTouchCancel(boolean isCancel) {
        setCancelable(isCancel);
        return this;
    }

    public BaseAlertDialog setDialogOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        setOnDismissListener(onDismissListener);
        return this;
    }

    /**
     * Final, so subclasses can only hook in through getLayoutRes, initViews and initData.
     * initViews comes after setContentView so that findViewById finds the inflated views. initData
     * comes after initViews, so it can use views that are already wired.
     */
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mDialog = this;
        this.convertView = LayoutInflater.from(this.mContext).inflate(getLayoutRes(), null);
        setContentView(this.convertView);
        initViews(this.convertView);
        initData();
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Dims whatever lies behind the dialog window to half strength.
        lp.dimAmount = 0.5F;
        getWindow().setAttributes(lp);
    }

    public static void release(BaseAlertDialog dialog) {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public BaseAlertDialog showDialog() {
        show();
        return this;
    }

    public String getString(int textRes) {
        return this.mContext.getResources().getString(textRes);
    }

    /**
     * Runs on every dismiss path, including release and the subclasses' button handlers, so the
     * helper's list stays in step with the dialogs that are really shown.
     */
    public void dismiss() {
        super.dismiss();
        DlgManagerHelper.getIns().removeDialog(this);
    }

    public Resources getResources() {
        return this.mContext.getResources();
    }

    public void show() {
        // Returns quietly, with nothing shown, when AppUtils.isActivityFinish reports true for the
        // owning context.
        if (AppUtils.isActivityFinish(this.mContext)) {
            return;
        }
        if (Looper.getMainLooper() == Looper.myLooper()) {
            super.show();
        } else {
            // Window operations have to run on the main thread, so a call from another thread is
            // handed to the main-looper handler; BaseAlertDialog.super.show() skips this override
            // so the check does not run twice.
            HandlerUtils.post(this.mHandler, new Runnable() {
                public void run() {
                    BaseAlertDialog.super.show();
                }
            });
        }
    }

    public Context getInContext() {
        return this.mContext;
    }
}
