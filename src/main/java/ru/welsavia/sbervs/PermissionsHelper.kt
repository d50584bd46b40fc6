package ru.welsavia.sbervs

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import io.reactivex.ObservableTransformer
import io.reactivex.Single
import io.reactivex.subjects.SingleSubject

/**
 * Asks for runtime permissions from the activity set by the current screen. The answer comes back
 * through a headless fragment, so the activity needs no code for it.
 */
class PermissionsHelper {

    private var activity: Activity? = null

    fun setActivity(activity: Activity?) {
        this.activity = activity
    }

    /**
     * Each upstream item becomes true when all permissions are granted (asking if needed), else
     * false.
     */
    fun ensure(vararg permissions: String): ObservableTransformer<Any, Boolean> =
        ObservableTransformer { upstream -> upstream.flatMapSingle { request(permissions) } }

    private fun request(permissions: Array<out String>): Single<Boolean> {
        val activity = activity as? FragmentActivity ?: return Single.just(false)
        if (permissions.all { ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED }) {
            return Single.just(true)
        }
        val fragment = PermissionsFragment()
        activity.supportFragmentManager.beginTransaction().add(fragment, PermissionsFragment.TAG).commitNow()
        fragment.requestPermissions(arrayOf(*permissions), PermissionsFragment.REQUEST_CODE)
        return fragment.result
    }

    class PermissionsFragment : Fragment() {
        val result: SingleSubject<Boolean> = SingleSubject.create()

        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
            result.onSuccess(grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
            fragmentManager?.beginTransaction()?.remove(this)?.commitAllowingStateLoss()
        }

        companion object {
            const val TAG = "PermissionsHelper"
            const val REQUEST_CODE = 42
        }
    }
}
