/*
 * Plain holder of the installer's settings as public mutable fields with defaults; dialogs read
 * the shared instance through InstallApplication.mApp.mConfigBean.
 */
package com.fenberio.installer.bean;

public class ConfigBean {
    public static final int TYPE_CC = 1;
    public static final int TYPE_PM = 2;

    // ===== 基本信息 =====
    public String gameName = "";
    public String enGameName = "";
    public String packageName = "";
    public int versionCode = 1;
    public String versionName = "1.0";

    // ===== 渠道信息 =====
    public String channelType = "1";   // 1=CC, 2=PM
    public String detectPkg = "";      // 检测包名

    // ===== 品牌/UI =====
    public String brandText = "海量全球游戏 尽在示例商店";
    public String brandUrl = "brand.example";
    public boolean isAddTg = true;
    /**
     * An ARGB int whose alpha byte 0xFF makes it fully opaque; the dialogs pass it as the confirm
     * button colour.
     */
    public int mainBtnColor = 0xFFED745C;

    // ===== APK 包信息 =====
    public String apkName = "";
    public String apkDisplayName = "";
    public String xapkDisplayName = "";
    public String apkUrl = "";
    public String xapkUrl = "";
    public long apkSize = 0;
    public long xapkSize = 0;

    // ===== ZIP 资源包信息 =====
    public String zipDisplayName = "";
    public String zipUrl = "";
    public long zipSize = 0;
    public String zipDisplayName2 = "";
    public String zipUrl2 = "";
    public long zipSize2 = 0;

    // ===== 网盘信息 =====
    public String netdiskUrl = "";
    public String netdiskDisplayName = "";
    public String netdiskUrl2 = "";
    public String netdiskDisplayName2 = "";

    // ===== 教程/提示 =====
    public String tutorial = "";
    /**
     * DlgInstallSuccess shows this one when AppUtils.isSimpleCHN is true for the context, and
     * installSuccessEnNotice otherwise.
     */
    public String installSuccessNotice = "祝你游戏愉快！";
    public String installSuccessEnNotice = "Have fun!";
    public String qq = "";
}
