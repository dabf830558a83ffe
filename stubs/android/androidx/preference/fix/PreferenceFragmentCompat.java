package androidx.preference.fix;

/**
 * Stand-in for the "preference fix" library's fragment, which no registry serves under this
 * package. It is androidx.preference's own PreferenceFragmentCompat under the name the app's code
 * imports; the app uses it only as a type.
 */
public abstract class PreferenceFragmentCompat extends androidx.preference.PreferenceFragmentCompat {
}
