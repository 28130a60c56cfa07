// Stand-in for the com.hjq.base library (AndroidProject template), written for this app from its callers.
package com.hjq.base

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import com.hjq.base.action.ClickAction

/**
 * Fragment base: inflates [getLayoutId], then runs [initView] and [initData] once its view exists;
 * views passed to [setOnClickListener] report their clicks to [onClick].
 */
abstract class BaseFragment<A : BaseActivity> : Fragment(), ClickAction {

    /** The activity this fragment is attached to, null while detached. */
    var attachActivity: A? = null
        private set

    /** True once the view has been created and initView/initData have run. */
    protected var isLoading = false
        private set

    private var rootView: View? = null

    @Suppress("UNCHECKED_CAST")
    override fun onAttach(context: Context) {
        super.onAttach(context)
        attachActivity = requireActivity() as A
    }

    override fun onDetach() {
        super.onDetach()
        attachActivity = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        isLoading = false
        rootView = if (getLayoutId() > 0) inflater.inflate(getLayoutId(), container, false) else null
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        initData()
        isLoading = true
    }

    override fun onDestroyView() {
        super.onDestroyView()
        rootView = null
        isLoading = false
    }

    @LayoutRes
    protected abstract fun getLayoutId(): Int

    protected abstract fun initView()

    protected abstract fun initData()

    /** Looks the view up in this fragment's layout; null when the layout has no such view. */
    @Suppress("UNCHECKED_CAST")
    override fun <V : View?> findViewById(@IdRes id: Int): V = rootView?.findViewById<View>(id) as V

    override fun onClick(view: View) {}

    /** Finishes the hosting activity. */
    fun finish() {
        attachActivity?.finish()
    }
}
