/*
 * Callback LanguageDialog fires with the newly saved code, Constants.EN or Constants.FA.
 */
package com.zenromex.violonvaguitar.Interfaces;

public interface LanguageListener {
    void onClickLang(String lang);
}
