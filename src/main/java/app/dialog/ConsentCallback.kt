package app.dialog

/**
 * The one callback of the app's dialogs. A dialog reports the chosen option through
 * onOptionSelected; each caller handles it under the name it overrides.
 */
interface ConsentCallback {
    fun onSelected(index: Int) {}
    fun onPositiveClick(which: Int) = onSelected(which)
    fun onConsentResult(choice: Int) = onPositiveClick(choice)
    fun onOptionSelected(index: Int) = onConsentResult(index)
}

typealias OnOptionSelectedListener = ConsentCallback
