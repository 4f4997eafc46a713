/*
 * Extension helpers that build an explicit Intent for the reified activity type T, add optional
 * flags and extras, and launch it from an Activity, Fragment or Context. A null flags or bundle
 * argument is simply skipped.
 */
package app.utils2

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment

/**
 * Usage: startActivity<XxxActivity>(Bundle(), Intent.FLAG_ACTIVITY_NEW_TASK)
 *
 * */
inline fun <reified T> Activity.startActivity(
    bundle: Bundle? = null,
    flags: Int? = null
) {
    val intent = Intent(this, T::class.java)
    flags?.let {
        intent.addFlags(it)
    }
    bundle?.let { intent.putExtras(it) }

    // A request code of -1 is negative, so Android delivers no onActivityResult for this launch,
    // and it behaves like a plain start.
    startActivityForResult(intent, -1)
}

inline fun <reified T> Fragment.startActivity(
    bundle: Bundle? = null,
    flags: Int? = null
) {
    val intent = Intent(context, T::class.java)
    flags?.let {
        intent.addFlags(it)
    }
    bundle?.let { intent.putExtras(it) }

    startActivityForResult(intent, -1)
}


/**
 * Usage: startActivity<XxxActivity>(Bundle(), Intent.FLAG_ACTIVITY_NEW_TASK)
 *
 * */
inline fun <reified T> Context.startActivity(
    bundle: Bundle? = null,
    flags: Int? = null
) {
    val intent = Intent(this, T::class.java)
    flags?.let {
        intent.addFlags(it)
    }
    bundle?.let { intent.putExtras(it) }
    // A plain Context has no result mechanism, so this variant calls startActivity directly.
    startActivity(intent)
}

inline fun <reified T> Activity.startActivityForResult(
    id: Int,
    bundle: Bundle? = null,
    flags: Int? = null
) {
    val intent = Intent(this, T::class.java)
    flags?.let {
        intent.addFlags(it)
    }
    bundle?.let { intent.putExtras(it) }

    // The caller's id comes back in onActivityResult when it is zero or more.
    startActivityForResult(intent, id)
}

inline fun <reified T> Fragment.startActivityForResult(
    id: Int,
    bundle: Bundle? = null,
    flags: Int? = null
) {
    val intent = Intent(context, T::class.java)
    flags?.let {
        intent.addFlags(it)
    }
    bundle?.let { intent.putExtras(it) }

    startActivityForResult(intent, id)
}
