/*
 * Sets up process-wide state when the application is created and holds the configuration the rest
 * of the app reads through the static mApp. onCreate parses init.json line by line into
 * mConfigBean, then, for channel type "2", overrides the button color and success notice and
 * points langCtx at an English-only context. readConfig has to run first because applyChannelStyle
 * decides by the parsed channel type. The static helpers dereference mApp, so they can be used
 * only after onCreate has run.
 */
package com.fenberio.installer;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.text.TextUtils;

import com.fenberio.installer.bean.ConfigBean;
import com.fenberio.installer.receiver.InstallerReceiver;
import com.fenberio.installer.utils.SharePreferenceUtils;
import com.fenberio.installer.utils.StringAssist;

import java.util.Locale;

/**
 * 应用级单例 + 整袋配置的唯一权威持有者。
 * 所有资源（apk/xapk/zip/tutorial/背景色）全部从 {@link #mConfigBean} 一处拿。
 */
public class InstallApplication extends Application {
    private static final String INIT_CONFIG = "init.json";
    /** 应用单例。 */
    public static InstallApplication mApp;
    /** 渠道专属的进程级 context：pm 渠道时为仅换英文 locale 的包装，其余为 this。 */
    public static Context langCtx;
    /**
     * Starts with ConfigBean's defaults; readConfig overwrites only the fields whose keys appear.
     */
    public ConfigBean mConfigBean = new ConfigBean();

    @Override
    public void onCreate() {
        super.onCreate();
        mApp = this;
        // langCtx defaults to the application itself and changes only if applyChannelStyle
        // switches it to the English wrapper.
        langCtx = this;
        SharePreferenceUtils.ins.init(this);
        InstallerReceiver.register();
        readConfig();
        // applyChannelStyle 把 mConfigBean 改成英文后，langCtx 变成英文包装。需在此刷新。
        applyChannelStyle();
    }

    /** channel_type 为 "2" 即 pm 渠道。 */
    public static boolean isPmChannel() {
        // The constant comes first, so a null channelType gives false rather than an exception; a
        // null mApp, before onCreate, would throw.
        return "2".equals(mApp.mConfigBean.channelType);
    }

    /** 给定基础 context 返回仅换英文 locale 的包装 context。用于 attachBaseContext
     *  为通知/前台服务 context 设置，避免修改进程级 locale。 */
    public static Context wrapEnglish(Context base) {
        // The configuration is copied before the locale is set, so the base context's resources
        // keep their own locale and only the returned context is English.
        Configuration cfg = new Configuration(base.getResources().getConfiguration());
        cfg.setLocale(Locale.ENGLISH);
        return base.createConfigurationContext(cfg);
    }

    /** 渠道专属样式：配置在此集中。pm 渠道 = 全英文 + 主色 #3B82F6。
     *  只改 mConfigBean 字段并把 langCtx 换成英文包装。
     */
    private void applyChannelStyle() {
        if (!isPmChannel()) {
            return;
        }
        // This runs after readConfig, so for the pm channel it replaces any main_color from the
        // config.
        mConfigBean.mainBtnColor = 0xFF3B82F6;
        // 完成后的感谢语：显式配置了英文用它；否则用原文换成英文（不覆盖自有英文配置）。
        if (!TextUtils.isEmpty(mConfigBean.installSuccessEnNotice)) {
            // Priority: an explicit English notice wins. Otherwise an empty notice or the built-in
            // default greeting becomes "Enjoy the game!". Any other custom notice is kept
            // unchanged.
            mConfigBean.installSuccessNotice = mConfigBean.installSuccessEnNotice;
        } else if (TextUtils.isEmpty(mConfigBean.installSuccessNotice)
                || "祝你游戏愉快！".equals(mConfigBean.installSuccessNotice)) {
            mConfigBean.installSuccessNotice = "Enjoy the game!";
        }
        langCtx = wrapEnglish(this);
    }

    /**
     * 从 init.json 逐行读取 key=value 配置。
     */
    public void readConfig() {
        // Example: "a:b:game_name = Foo=1" gives key "game_name" and value "Foo=1", because the
        // split is on the first '=' and the key on its last ':'. A repeated key overwrites the
        // earlier value, and unknown keys are ignored.
        for (String line : StringAssist.getStrings(this, INIT_CONFIG)) {
            if (TextUtils.isEmpty(line)) {
                continue;
            }
            int eqPos = line.indexOf('=');
            // eqPos <= 0 rejects both lines without '=' and lines that start with '=', which would
            // have an empty key.
            if (eqPos <= 0) {
                // 跳过非 key=value 行
                continue;
            }
            String key = line.substring(0, eqPos).trim();
            // 兼容组合键名：取最后一个 ':' 之后的部分作为字段名。
            int colon = key.lastIndexOf(':');
            if (colon >= 0) {
                key = key.substring(colon + 1).trim();
            }
            String value = line.substring(eqPos + 1).trim();
            if (key.equals("game_name")) {
                mConfigBean.gameName = value;
            } else if (key.equals("en_game_name")) {
                // 英文游戏名（可选）
                mConfigBean.enGameName = value;
            } else if (key.equals("package_name")) {
                mConfigBean.packageName = value;
            } else if (key.equals("version_code")) {
                // A value that is not a number leaves the previous or default version code in
                // place; the size fields below follow the same rule.
                try {
                    mConfigBean.versionCode = Integer.parseInt(value);
                } catch (Exception ignored) {
                }
            } else if (key.equals("version_name")) {
                mConfigBean.versionName = value;
            } else if (key.equals("channel_type")) {
                mConfigBean.channelType = value;
            } else if (key.equals("detect_pkg")) {
                mConfigBean.detectPkg = value; // 检测包名
            } else if (key.equals("brand_text") || key.equals("ad_str_1")) {
                // Two key names feed each of brand_text, brand_url and apk_name, so whichever of
                // the pair comes last in the file wins.
                mConfigBean.brandText = value;
            } else if (key.equals("brand_url") || key.equals("ad_str_2")) {
                mConfigBean.brandUrl = value;
            } else if (key.equals("is_add_tg")) {
                // Only "true", in any letter case, sets the flag; any other value, including a
                // misspelling, sets it to false.
                mConfigBean.isAddTg = "true".equalsIgnoreCase(value);
            } else if (key.equals("apk_name") || key.equals("ad_apk_name")) {
                mConfigBean.apkName = value;
            } else if (key.equals("apk_display_name")) {
                mConfigBean.apkDisplayName = value;
            } else if (key.equals("xapk_display_name")) {
                mConfigBean.xapkDisplayName = value;
            } else if (key.equals("zip_display_name")) {
                mConfigBean.zipDisplayName = value;
            } else if (key.equals("zip2_url")) {
                mConfigBean.zipUrl2 = value;
            } else if (key.equals("zip2_size")) {
                try {
                    mConfigBean.zipSize2 = Long.parseLong(value);
                } catch (Exception ignored) {
                }
            } else if (key.equals("zip2_display_name")) {
                mConfigBean.zipDisplayName2 = value;
            } else if (key.equals("netdisk_url")) {
                mConfigBean.netdiskUrl = value;
            } else if (key.equals("netdisk_display_name")) {
                mConfigBean.netdiskDisplayName = value;
            } else if (key.equals("netdisk2_url")) {
                mConfigBean.netdiskUrl2 = value;
            } else if (key.equals("netdisk2_display_name")) {
                mConfigBean.netdiskDisplayName2 = value;
            } else if (key.equals("apk_url")) {
                mConfigBean.apkUrl = value;
            } else if (key.equals("xapk_url")) {
                mConfigBean.xapkUrl = value;
            } else if (key.equals("apk_size")) {
                try {
                    mConfigBean.apkSize = Long.parseLong(value);
                } catch (Exception ignored) {
                }
            } else if (key.equals("xapk_size")) {
                try {
                    mConfigBean.xapkSize = Long.parseLong(value);
                } catch (Exception ignored) {
                }
            } else if (key.equals("zip_url")) {
                mConfigBean.zipUrl = value;
            } else if (key.equals("zip_size")) {
                try {
                    mConfigBean.zipSize = Long.parseLong(value);
                } catch (Exception ignored) {
                }
            } else if (key.equals("tutorial")) {
                mConfigBean.tutorial = value;
            } else if (key.equals("dlg_install_success")) {
                mConfigBean.installSuccessNotice = value; // 完成后的感谢/提示语（原文）
            } else if (key.equals("dlg_install_success_en")) {
                mConfigBean.installSuccessEnNotice = value; // 英文渠道专用感谢语
            } else if (key.equals("qq")) {
                mConfigBean.qq = value;
            } else if (key.equals("main_color")) {
                Integer argb = parseColor(value);
                if (argb != null) {
                    // An unparsable color leaves the previous color unchanged, because parseColor
                    // returns null.
                    mConfigBean.mainBtnColor = argb;
                }
            }
        }
    }

    /** 解析 "#RRGGBB" / "#AARRGGBB" / 十六进制 0xAARRGGBB → ARGB；失败返回 null。 */
    private Integer parseColor(String v) {
        try {
            // "0xFF3B82F6" is read as a long and cast to the int ARGB value; a six-digit
            // "0x3B82F6" has no alpha bits and so gives alpha 0. Any parse failure, including from
            // Color.parseColor, returns null.
            if (v.startsWith("0x") || v.startsWith("0X")) {
                return (int) Long.parseLong(v.substring(2), 16);
            }
            return Color.parseColor(v); // 支持 #RRGGBB #AARRGGBB
        } catch (Exception e) {
            return null;
        }
    }

    public static void putQQGroup(String qq){
        // Updates the in-memory config and the stored preference together, so both hold the same
        // group value.
        mApp.mConfigBean.qq = qq;
        SharePreferenceUtils.ins.putQQGroup(qq);
    }
}
