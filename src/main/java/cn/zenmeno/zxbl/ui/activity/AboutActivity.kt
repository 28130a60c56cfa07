/*
 * Shows the policy entries from RequestViewModel.policyList in a list, and tapping a row opens
 * AboutDetailsActivity for that entry. initView sets up the click handler, then initData collects
 * the flow, adds the received data to the adapter and attaches the adapter to the RecyclerView.
 */
package cn.zenmeno.zxbl.ui.activity

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView

import cn.zenmeno.zxbl.R
import cn.zenmeno.zxbl.app.AppActivity
import cn.zenmeno.zxbl.ui.adapter.AboutAdapter
import cn.zenmeno.zxbl.viewmodel.RequestViewModel

import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch

/**
 *    desc   : 关于
 */
class AboutActivity : AppActivity(){

    private val requestViewModel = RequestViewModel()

    private val rvTitleList: RecyclerView? by lazy { findViewById(R.id.rv_title_list) }

    var adapter: AboutAdapter = AboutAdapter(null)

    override fun getLayoutId(): Int {
        return R.layout.about_activity
    }

    override fun initView() {
        // The position indexes adapter.data, so the tapped row's type and display_name are what
        // AboutDetailsActivity gets.
        adapter.setOnItemClickListener { _, _, position ->
            AboutDetailsActivity.launch(this@AboutActivity,this@AboutActivity.adapter.data.get(position).type,this@AboutActivity.adapter.data.get(position).display_name)
        }
    }

    override fun initData() {
        lifecycleScope.launch {
            requestViewModel.policyList()
                .onStart {

                }
                .onCompletion {

                }
                .catch {

                }
                .collect{
                    // A null data field adds nothing, and addData appends to the rows already
                    // there.
                    it.data?.let { it1 -> adapter.addData(it1) }

                    // The adapter is attached inside collect, so the RecyclerView has no adapter
                    // until the first result arrives.
                    rvTitleList?.adapter = adapter
                }
        }
    }
}
