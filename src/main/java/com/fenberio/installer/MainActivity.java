/*
 * The installer's one screen. It shows the configured game, brand line, channel-app state, a card
 * per configured download (APK, XAPK, ZIP, ZIP2) and netdisk link, the tutorial and the QQ group.
 * Downloads run in DownloadService and the cards follow their Holder; install results come back
 * through the static hooks that InstallerReceiver and PackageInstallerUtils call.
 */
package com.fenberio.installer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenberio.installer.bean.ConfigBean;
import com.fenberio.installer.dialog.DlgChannelNeed;
import com.fenberio.installer.dialog.DlgInstallSuccess;
import com.fenberio.installer.dialog.DlgInstalling;
import com.fenberio.installer.dialog.DlgVirtualInstall;
import com.fenberio.installer.drawable.BtnDrawable;
import com.fenberio.installer.interfaces.OnSpanClickListener;
import com.fenberio.installer.span.ClickSpan;
import com.fenberio.installer.utils.ApkFileProvider;
import com.fenberio.installer.utils.AppUtils;
import com.fenberio.installer.utils.ArchiveExtractor;
import com.fenberio.installer.utils.ClickMovementMethod;
import com.fenberio.installer.utils.DlgManagerHelper;
import com.fenberio.installer.utils.DownloadTask;
import com.fenberio.installer.utils.PackageInstallerUtils;
import com.fenberio.installer.utils.SharePreferenceUtils;
import com.fenberio.installer.utils.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends Activity {
    /**
     * Request code sent with the intent that startInstallForResult launches from the page on
     * screen.
     */
    private static final int REQ_INSTALL = 1001;
    /** The page on screen, for the static install hooks; null while none is. */
    private static MainActivity sInstance;
    /** Posts the page's work and the install hooks to the main thread. */
    private static final Handler sMain = new Handler(Looper.getMainLooper());

    /**
     * Taken from the application in onCreate before any bind method runs; every bind method and
     * every card reads its texts, urls, sizes and button colour from here.
     */
    private ConfigBean mConfigBean;
    /**
     * Context that str() formats every page string from, including the card labels and the texts
     * built on the extraction thread.
     */
    private Context mLang;
    /**
     * Only the download cards are kept here, not the netdisk rows, so onDestroy can take each one
     * off its service Holder.
     */
    private final List<Card> mCards = new ArrayList<>();
    /** Kept in a field: SharedPreferences holds its listeners weakly. */
    private final SharedPreferences.OnSharedPreferenceChangeListener mQQListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
                    // Reacts only to the QQ group key; changes to any other preference leave the
                    // page alone.
                    if (SharePreferenceUtils.QQ_GROUP.equals(key)) {
                        bindQQ();
                    }
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, so install hooks that run after this point reach this page rather than an
        // older one.
        sInstance = this;
        // Must come before the bind calls below, which all read mConfigBean and mLang.
        mConfigBean = InstallApplication.mApp.mConfigBean;
        mLang = InstallApplication.langCtx;
        setContentView(R.layout.activity_installer);
        bindGame();
        bindChannel();
        bindCards();
        bindTutorial();
        // bindGame has already drawn the QQ line once, so the listener only handles later changes
        // to the stored group.
        SharePreferenceUtils.ins.registerOnSharedPreferenceChangeListener(mQQListener);
    }

    @Override
    protected void onDestroy() {
        // Unregistered first so a preference change during teardown cannot rebind views on a
        // destroyed page.
        SharePreferenceUtils.ins.unregisterOnSharedPreferenceChangeListener(mQQListener);
        // Each card leaves its Holder's listener list, so the running download stops calling
        // render on this page's views.
        for (Card card : mCards) {
            card.detach();
        }
        // A newer page may already have set sInstance in its own onCreate; clearing only our own
        // reference keeps the hooks pointed at that newer page.
        if (sInstance == this) {
            sInstance = null;
        }
        // Closes the dialogs tied to this activity before it goes.
        DlgManagerHelper.getIns().dismissDialog(this);
        super.onDestroy();
    }

    /**
     * Formats a string resource from mLang with the given format arguments.
     */
    private String str(int id, Object... args) {
        return mLang.getString(id, args);
    }

    private TextView text(View root, int id) {
        return root.findViewById(id);
    }

    /**
     * Any exception from starting the view intent, such as no app handling the url, shows the
     * given toast instead of ending the page.
     */
    private void openUrl(String url, int failText) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            ToastUtils.ins.showShortToast(failText);
        }
    }

    private void bindGame() {
        // The English name is used only on the Pm channel and only when enGameName is set;
        // otherwise gameName is shown.
        boolean en = InstallApplication.isPmChannel() && !TextUtils.isEmpty(mConfigBean.enGameName);
        ((TextView) findViewById(R.id.activity_installer_layout_game_name))
                .setText(en ? mConfigBean.enGameName : mConfigBean.gameName);
        ((TextView) findViewById(R.id.activity_installer_layout_game_version)).setText("v" + mConfigBean.versionName);
        View ad = findViewById(R.id.ad_layout);
        // The brand row shows only when isAddTg is on and brandText is non-empty; its two texts
        // and click are set either way.
        ad.setVisibility(mConfigBean.isAddTg && !TextUtils.isEmpty(mConfigBean.brandText) ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.ad_str_1)).setText(mConfigBean.brandText);
        ((TextView) findViewById(R.id.ad_str_2)).setText(mConfigBean.brandUrl);
        ad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUrl(mConfigBean.brandUrl, R.string.toast_jump_error);
            }
        });
        bindQQ();
    }

    /** The QQ line shows the stored group (InstallApplication.putQQGroup), else init.json's qq. */
    private void bindQQ() {
        // The returned group is captured in the click listener below, so each rebind from
        // mQQListener also refreshes what gets copied.
        final String qq = SharePreferenceUtils.ins.getQQGroup(mConfigBean.qq);
        TextView copy = findViewById(R.id.copy_btn);
        // With no group the button is hidden, though its text and click are still set.
        copy.setVisibility(TextUtils.isEmpty(qq) ? View.GONE : View.VISIBLE);
        // For a group of "123456" the button reads "QQ 123456  " followed by the copy text.
        copy.setText("QQ " + qq + "  " + str(R.string.text_copy));
        copy.setBackground(BtnDrawable.buildQQBtnDrawable(mConfigBean.mainBtnColor));
        copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.copyText(qq);
                ToastUtils.ins.showShortToast(R.string.toast_copy_success);
            }
        });
    }

    private void bindChannel() {
        TextView tv = findViewById(R.id.tv_channel_detect);
        // With no detectPkg configured, the detection line is hidden and no channel dialog is
        // shown.
        if (TextUtils.isEmpty(mConfigBean.detectPkg)) {
            tv.setVisibility(View.GONE);
            return;
        }
        boolean installed;
        try {
            // getPackageInfo throws when the package is absent; any exception is taken as not
            // installed.
            getPackageManager().getPackageInfo(mConfigBean.detectPkg, 0);
            installed = true;
        } catch (Exception e) {
            installed = false;
        }
        String name = str(R.string.channel_cc_name);
        // Both detection strings take the channel app's name as their format argument.
        tv.setText(str(installed ? R.string.detect_installed : R.string.detect_not_installed, name));
        if (!installed) {
            // Only a missing channel app opens DlgChannelNeed, which gets the name and the brand
            // url.
            DlgManagerHelper.getIns().showDialog(new DlgChannelNeed(this, name, mConfigBean.brandUrl));
        }
    }

    private void bindTutorial() {
        TextView tv = findViewById(R.id.tv_tutorial);
        // An empty tutorial hides both the text and its title.
        if (TextUtils.isEmpty(mConfigBean.tutorial)) {
            tv.setVisibility(View.GONE);
            findViewById(R.id.tv_tutorial_title).setVisibility(View.GONE);
            return;
        }
        ((TextView) findViewById(R.id.tv_tutorial_title)).setText(str(R.string.text_tutorial));
        SpannableString sp = new SpannableString(mConfigBean.tutorial);
        Matcher m = Pattern.compile("https?://\\S+").matcher(mConfigBean.tutorial);
        while (m.find()) {
            // Each match captures its own url, so every span opens its own link.
            final String url = m.group();
            sp.setSpan(new ClickSpan(mConfigBean.mainBtnColor, new OnSpanClickListener() {
                @Override
                public void onClick() {
                    openUrl(url, R.string.toast_open_failed);
                }
            }), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        tv.setText(sp);
        // A TextView passes touches to its spans only through a movement method; ClickSpan is made
        // for ClickMovementMethod.
        tv.setMovementMethod(ClickMovementMethod.getInstance());
    }

    private void bindCards() {
        // Cards appear in this order: APK, XAPK, ZIP, ZIP2, then the two netdisk rows; each one is
        // skipped when its url is empty.
        ViewGroup root = findViewById(R.id.cards_root);
        addCard(root, "apk", mConfigBean.apkUrl, mConfigBean.apkSize, mConfigBean.apkDisplayName, false);
        addCard(root, "xapk", mConfigBean.xapkUrl, mConfigBean.xapkSize, mConfigBean.xapkDisplayName, false);
        // The two archive entries pass zip = true, which gives them the archive layout with
        // extract and open-folder buttons.
        addCard(root, "zip", mConfigBean.zipUrl, mConfigBean.zipSize, mConfigBean.zipDisplayName, true);
        addCard(root, "zip2", mConfigBean.zipUrl2, mConfigBean.zipSize2, mConfigBean.zipDisplayName2, true);
        addNetdisk(root, mConfigBean.netdiskUrl, mConfigBean.netdiskDisplayName);
        addNetdisk(root, mConfigBean.netdiskUrl2, mConfigBean.netdiskDisplayName2);
        // The empty message shows only when none of the six entries added a view.
        findViewById(R.id.cards_empty).setVisibility(root.getChildCount() == 0 ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.cards_empty)).setText(str(R.string.cards_empty));
    }

    private void addNetdisk(ViewGroup root, final String url, String name) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        View v = LayoutInflater.from(this).inflate(R.layout.card_netdisk, root, false);
        // Falls back to the generic netdisk label when no display name is configured.
        text(v, R.id.netdisk_name).setText(TextUtils.isEmpty(name) ? str(R.string.text_netdisk) : name);
        TextView open = text(v, R.id.netdisk_open);
        open.setText(str(R.string.text_open));
        open.setBackground(BtnDrawable.buildInstallBtnDrawable(mConfigBean.mainBtnColor));
        open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openUrl(url, R.string.toast_open_failed);
            }
        });
        root.addView(v);
    }

    private void addCard(ViewGroup root, String key, String url, long size, String name, boolean zip) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // The constructor attaches the card to any Holder the service already has for this key,
        // then renders it once.
        Card card = new Card(root, key, url, size, name, zip);
        root.addView(card.mView);
        // Only download cards go into mCards; netdisk rows have no state to follow.
        mCards.add(card);
    }

    /** One download card: its file, its views and its listener on the service's Holder. */
    private class Card implements DownloadTask.Callback {
        final String mKey;
        final String mUrl;
        final long mSize;
        final String mLabel;
        final boolean mZip;
        final File mFile;
        /** The Downloads folder an archive extracts into. */
        final String mFolder;
        final View mView;
        final TextView mMain;
        final TextView mSub;
        final TextView mSizeText;
        final ProgressBar mPb;
        final TextView mDelete;
        final TextView mSubBtn;
        final TextView mExtract;
        /**
         * The service's record for this key; null until attach gets one and after a delete, in
         * which case state() reads the file on disk instead.
         */
        DownloadService.Holder mHolder;
        /**
         * Stops a second extraction thread from starting. extract sets it on the main thread, and
         * the final posted show clears it.
         */
        boolean mExtracting;
        /**
         * Overrides render's default sub line when set. Extraction and retry messages set it;
         * progress, a new start and delete clear it.
         */
        String mStatus;

        Card(ViewGroup root, String key, String url, long size, String name, boolean zip) {
            mKey = key;
            mUrl = url;
            mSize = size;
            mZip = zip;
            String fileName = Uri.parse(url).getLastPathSegment();
            mFile = new File(ApkFileProvider.dir(MainActivity.this), TextUtils.isEmpty(fileName) ? key : fileName);
            mFolder = ArchiveExtractor.baseName(mFile.getName());
            // Without a configured display name, the card is titled with the file name.
            mLabel = TextUtils.isEmpty(name) ? mFile.getName() : name;
            // The archive and download layouts hold the same roles under different view ids, so
            // each lookup below picks the id by zip.
            mView = LayoutInflater.from(MainActivity.this).inflate(zip ? R.layout.card_zip : R.layout.card_download, root, false);
            text(mView, zip ? R.id.zip_name : R.id.card_title).setText(mLabel);
            mMain = text(mView, zip ? R.id.zip_main : R.id.card_main);
            mSub = text(mView, zip ? R.id.zip_dir : R.id.card_sub);
            mSizeText = text(mView, zip ? R.id.zip_size : R.id.card_size);
            mPb = mView.findViewById(zip ? R.id.zip_pb : R.id.card_pb);
            mDelete = text(mView, zip ? R.id.zip_delete : R.id.card_delete);
            mSubBtn = text(mView, zip ? R.id.zip_sub_btn : R.id.card_sub_btn);
            // Only the archive layout has an extract button, so mExtract is null for packages and
            // is touched only under mZip.
            mExtract = zip ? text(mView, R.id.zip_extract) : null;
            mMain.setBackground(BtnDrawable.buildInstallBtnDrawable(mConfigBean.mainBtnColor));
            mDelete.setText(str(R.string.text_delete));
            // For archives the sub button opens the extraction folder; for packages it deletes the
            // downloaded package.
            mSubBtn.setText(str(zip ? R.string.text_open : R.string.text_delete_package));
            mSubBtn.setBackground(BtnDrawable.buildChipBtnDrawable(mConfigBean.mainBtnColor));
            mMain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onMain();
                }
            });
            View.OnClickListener delete = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // One listener serves both buttons: an archive's sub button opens the folder,
                    // and every other click asks to confirm a delete.
                    if (mZip && v == mSubBtn) {
                        openFolder();
                    } else {
                        confirmDelete();
                    }
                }
            };
            mDelete.setOnClickListener(delete);
            mSubBtn.setOnClickListener(delete);
            if (zip) {
                mExtract.setText(str(R.string.text_extract));
                mExtract.setBackground(BtnDrawable.buildInstallBtnDrawable(mConfigBean.mainBtnColor));
                mExtract.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        extract();
                    }
                });
            }
            // If the service is already downloading this key, for example after the page was
            // recreated, the card picks up that Holder and its progress.
            attach(DownloadService.get(mKey));
            render();
        }

        void attach(DownloadService.Holder h) {
            // The same Holder is left as it is, so the card is never added to its listener list
            // twice.
            if (h == mHolder) {
                return;
            }
            // Leaves the old Holder first so that it no longer calls this card.
            detach();
            mHolder = h;
            if (h != null) {
                // The listener list is changed only under its own lock, here and in detach alike.
                synchronized (h.listeners) {
                    h.listeners.add(this);
                }
            }
        }

        /**
         * Leaves mHolder set; confirmDelete clears it itself, and attach replaces it.
         */
        void detach() {
            if (mHolder != null) {
                synchronized (mHolder.listeners) {
                    mHolder.listeners.remove(this);
                }
            }
        }

        /**
         * Takes the Holder's state when there is one. Otherwise a non-empty file counts as done
         * when the size is unknown (mSize <= 0) or reached, and as paused when it is short. For
         * example, 40 MB of a 100 MB mSize is paused. No file, or an empty one, gives -1, meaning
         * no download.
         */
        int state() {
            if (mHolder != null) {
                return mHolder.state;
            }
            if (mFile.exists() && mFile.length() > 0) {
                return mSize <= 0 || mFile.length() >= mSize ? DownloadService.STATE_DONE : DownloadService.STATE_PAUSED;
            }
            return -1;
        }

        void render() {
            int state = state();
            boolean running = state == DownloadService.STATE_RUNNING;
            boolean done = state == DownloadService.STATE_DONE;
            // Without a Holder, progress comes from the file length against the configured size.
            long downloaded = mHolder != null ? mHolder.downloaded : mFile.length();
            long total = mHolder != null && mHolder.total > 0 ? mHolder.total : mSize;
            mPb.setVisibility(running || state == DownloadService.STATE_PAUSED ? View.VISIBLE : View.GONE);
            // The percentage is computed in long before the cast: 30 MB of 120 MB gives 25, and an
            // unknown total gives 0.
            mPb.setProgress(total > 0 ? (int) (downloaded * 100 / total) : 0);
            // Shows "downloaded/total" while not done, the file's real length once done, and
            // otherwise the configured size or nothing.
            mSizeText.setText(total > 0 && !done ? DownloadService.formatSize(downloaded) + "/" + DownloadService.formatSize(total)
                    : (done ? DownloadService.formatSize(mFile.length()) : (mSize > 0 ? DownloadService.formatSize(mSize) : "")));
            if (running) {
                mMain.setText(str(R.string.text_pause));
            } else if (done) {
                mMain.setText(str(R.string.text_install));
            } else if (state == DownloadService.STATE_PAUSED || state == DownloadService.STATE_ERROR) {
                mMain.setText(str(R.string.text_continue));
            } else {
                mMain.setText(str(R.string.text_download));
            }
            // An archive keeps its delete button once downloaded; a package deletes from mSubBtn.
            mDelete.setVisibility((mZip || !done) && state >= 0 && !running ? View.VISIBLE : View.GONE);
            // A set mStatus replaces the default downloading/downloaded line.
            if (mStatus == null) {
                mSub.setText(running ? str(R.string.text_downloading) : done ? str(R.string.text_downloaded) : "");
            } else {
                mSub.setText(mStatus);
            }
            // For archives, render leaves mSubBtn alone; its visibility is set only by show at the
            // end of an extraction.
            if (mZip) {
                // A finished archive has nothing to install, so the main button gives way to the
                // extract button.
                mMain.setVisibility(done ? View.GONE : View.VISIBLE);
                mExtract.setVisibility(done ? View.VISIBLE : View.GONE);
                // A finished archive with no status message names the folder it will extract into.
                if (done && mStatus == null) {
                    mSub.setText(str(R.string.text_extract_to, mFolder));
                }
            } else {
                // A package's delete-package button shows only once the download is done.
                mSubBtn.setVisibility(done ? View.VISIBLE : View.GONE);
            }
        }

        void onMain() {
            // Running pauses and a finished package installs. Any other state starts or resumes
            // the download: none, paused, error, or a finished archive, whose main button is
            // hidden.
            int state = state();
            if (state == DownloadService.STATE_RUNNING) {
                DownloadService.pause(mKey);
            } else if (state == DownloadService.STATE_DONE && !mZip) {
                install(mFile);
            } else {
                // Clears any retry or extraction message so the new download's default line shows.
                mStatus = null;
                attach(DownloadService.start(MainActivity.this, mKey, mUrl, mSize, mLabel,
                        new DownloadService.TargetFactory() {
                            @Override
                            public DownloadTask.Target create() throws Exception {
                                // Creates the parent folder when it is missing. A failed mkdirs
                                // throws with the localized create-file error.
                                File dir = mFile.getParentFile();
                                if (!dir.isDirectory() && !dir.mkdirs()) {
                                    throw new Exception(str(R.string.err_create_download_file));
                                }
                                return new DownloadTask.Target(mFile);
                            }
                        }));
                // Renders at once so the button reflects the started download before the first
                // callback arrives.
                render();
            }
        }

        void confirmDelete() {
            new AlertDialog.Builder(MainActivity.this)
                    .setMessage(str(mZip ? R.string.dlg_delete_zip_message : R.string.dlg_delete_pkg_message))
                    .setNegativeButton(str(R.string.dlg_cancel), null)
                    .setPositiveButton(str(R.string.dlg_sure), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The service is reset and the card detached before mHolder is
                            // cleared, so state() falls back to the file. If the delete fails, the
                            // remaining file still drives the render.
                            DownloadService.reset(mKey);
                            detach();
                            mHolder = null;
                            mStatus = null;
                            if (mFile.exists() && !mFile.delete()) {
                                ToastUtils.ins.showShortToast(R.string.toast_delete_failed);
                            }
                            render();
                        }
                    }).show();
        }

        void extract() {
            // With no downloaded archive on disk, a toast is shown instead of starting extraction.
            if (!mFile.exists()) {
                ToastUtils.ins.showShortToast(R.string.toast_zip_not_found);
                return;
            }
            // A tap while an extraction is running is ignored.
            if (mExtracting) {
                return;
            }
            mExtracting = true;
            // Extraction runs off the main thread; its progress and result return through show,
            // which posts to the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean extracted;
                    try {
                        ArchiveExtractor.extract(getContentResolver(), mFile, new ArchiveExtractor.Progress() {
                            @Override
                            public void onProgress(long current, long total, String entryName) {
                                // current * 100 / total gives the percentage: 250 of 1000 shows
                                // 25, and an unknown total shows 0.
                                show(str(R.string.text_extracting, total > 0 ? (int) (current * 100 / total) : 0), false, false);
                            }

                            @Override
                            public boolean isCancelled() {
                                // The extraction is asked to stop once the page has been
                                // destroyed.
                                return isDestroyed();
                            }
                        });
                        extracted = true;
                    } catch (Exception e) {
                        // Any exception from the extraction counts as a failure.
                        extracted = false;
                    }
                    show(extracted ? str(R.string.text_extract_done, mFolder) : str(R.string.text_extract_failed), true, extracted);
                }
            }).start();
        }

        /** Shows an extraction status; at the end the open button shows only after a success. */
        void show(final String status, final boolean end, final boolean extracted) {
            // show is called from the extraction thread; mStatus, mExtracting and the views are
            // changed only in this posted runnable.
            sMain.post(new Runnable() {
                @Override
                public void run() {
                    mStatus = status;
                    if (end) {
                        mExtracting = false;
                        // A failed extraction hides the open-folder button, and a successful one
                        // shows it.
                        mSubBtn.setVisibility(extracted ? View.VISIBLE : View.GONE);
                    }
                    render();
                }
            });
        }

        void openFolder() {
            // Document URI for Download/<mFolder> on the primary volume of the system
            // external-storage documents provider.
            Uri uri = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents",
                    "primary:Download/" + mFolder);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The directory MIME type asks for an app that can browse the folder.
            intent.setDataAndType(uri, DocumentsContract.Document.MIME_TYPE_DIR);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                startActivity(intent);
            } catch (Exception e) {
                ToastUtils.ins.showShortToast(R.string.toast_open_failed);
            }
        }

        /**
         * The download callbacks are called from the task's own thread, and render touches views,
         * so it is posted to the main thread.
         */
        private void post() {
            sMain.post(new Runnable() {
                @Override
                public void run() {
                    render();
                }
            });
        }

        @Override
        public void onProgress(long downloaded, long total) {
            // Progress clears mStatus, so a retry message disappears once bytes flow again.
            mStatus = null;
            post();
        }

        @Override
        public void onPaused() {
            post();
        }

        @Override
        public void onDone() {
            post();
        }

        @Override
        public void onError(final String message) {
            // The message is the task's error text, for example "HTTP 404".
            sMain.post(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.ins.showLongToast(str(R.string.toast_download_failed, message));
                    render();
                }
            });
        }

        @Override
        public void onRetrying(int attempt, int max, String message) {
            // Shows the attempt against the maximum, such as 2 of 3, until progress or a new start
            // clears it.
            mStatus = str(R.string.text_retrying, attempt, max);
            post();
        }
    }

    /**
     * When PackageInstallerUtils reports a virtual host, only DlgVirtualInstall opens, with the
     * file path. Otherwise the installing dialog opens before installPackage starts.
     */
    private void install(File file) {
        if (PackageInstallerUtils.isVirtualHosted()) {
            DlgManagerHelper.getIns().showDialog(new DlgVirtualInstall(this, file.getAbsolutePath()));
            return;
        }
        DlgManagerHelper.getIns().showDialog(new DlgInstalling(this));
        PackageInstallerUtils.ins.installPackage(file);
    }

    /** Runs on the main thread against the page on screen, if any. */
    private static void onPage(final Runnable runnable) {
        sMain.post(new Runnable() {
            @Override
            public void run() {
                if (sInstance != null && !AppUtils.isActivityFinish(sInstance)) {
                    runnable.run();
                }
            }
        });
    }

    /**
     * Replaces the installing dialog with the success dialog for the configured package name.
     */
    public static void onInstallSuccess() {
        onPage(new Runnable() {
            @Override
            public void run() {
                DlgManagerHelper.getIns().dismissDialog(sInstance, DlgInstalling.class);
                DlgManagerHelper.getIns().showDialog(new DlgInstallSuccess(sInstance,
                        InstallApplication.mApp.mConfigBean.packageName));
            }
        });
    }

    public static void onInstallFail(final int code, final String message) {
        onPage(new Runnable() {
            @Override
            public void run() {
                DlgManagerHelper.getIns().dismissDialog(sInstance, DlgInstalling.class);
                // Only codes -150, -151, -152 and -154 map to a stage text; any other code gives
                // 0.
                int stage = code == -150 ? R.string.err_stage_create_session : code == -151 ? R.string.err_stage_open_session
                        : code == -152 ? R.string.err_stage_write : code == -154 ? R.string.err_stage_other : 0;
                // For code -152 with message "m", the toast shows the write-stage text, a
                // full-width colon and "m". An unmapped code shows the message alone.
                String text = stage == 0 ? message : InstallApplication.langCtx.getString(stage)
                        + (TextUtils.isEmpty(message) ? "" : "：" + message);
                ToastUtils.ins.showLongToast(InstallApplication.langCtx.getString(R.string.dlg_install_fail) + "\n" + text);
            }
        });
    }

    /**
     * Launches the given intent from the page on screen with REQ_INSTALL. With no page it is
     * dropped, and a failed start shows a toast.
     */
    public static void startInstallForResult(final Intent intent) {
        onPage(new Runnable() {
            @Override
            public void run() {
                try {
                    sInstance.startActivityForResult(intent, REQ_INSTALL);
                } catch (Exception e) {
                    ToastUtils.ins.showShortToast(R.string.toast_open_failed);
                }
            }
        });
    }

    /**
     * The system installer has taken over, so the installing dialog closes and a toast tells the
     * user.
     */
    public static void onSystemInstallStarted() {
        onPage(new Runnable() {
            @Override
            public void run() {
                DlgManagerHelper.getIns().dismissDialog(sInstance, DlgInstalling.class);
                ToastUtils.ins.showLongToast(R.string.toast_system_install);
            }
        });
    }
}
