/*
 * Holds the module names that tag each ChangeLog set. Exporter writes these names and Importer
 * matches them with equals, so both sides must use the same constant for a module's sets to be
 * routed back to its importer.
 */
package de.dortevo.university.mobile.languageapplication.exchange;

public final class Exchange {


    public final static String MODULE_USER = "user";
    public final static String MODULE_SCORE = "score";
    public final static String MODULE_VIRTUAL_MONEY = "virtualMoney";
    public final static String MODULE_USER_AVATAR_EXCHANGE = "userAvatarExchange";
    public final static String MODULE_PROGRESS = "progress";
    public final static String MODULE_USER_OFFLINE_INFORMATION = "userOfflineInformation";
    public final static String MODULE_AVATAR_OFFLINE_BUNDLE = "avatarOfflineBundle";
    public final static String MODULE_CONSUMER_KIT_WRAPPER = "consumerKitWrapper";


    private Exchange() {  }


}
