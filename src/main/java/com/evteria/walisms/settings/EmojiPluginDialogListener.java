package com.evteria.walisms.settings;

/**
 * OK of the "plugin missing" dialog on the settings screen: gets the emoji plugin, as the
 * listener of the same name does for the main screen.
 */
class EmojiPluginDialogListener extends GifPluginDialogListener {

    EmojiPluginDialogListener(final QSettingsActivity activity) {
        super(activity, "cn.com.evteria.walisms.plugin.emoji", -2, QSettingsActivity.emojiPluginUri);
    }
}
