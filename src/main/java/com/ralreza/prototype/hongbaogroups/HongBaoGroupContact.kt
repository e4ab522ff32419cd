/*
 * Pairs the group screen's view and presenter: the presenter fetches groups or queries one group,
 * and the view gets each result as a value or an exception.
 */
package com.ralreza.prototype.hongbaogroups

import com.ralreza.prototype.BasePresenter
import com.ralreza.prototype.BaseView
import com.ralreza.prototype.data.proto.HongBaoProto.HongBaoGroup

interface HongBaoGroupContact {

    interface View : BaseView<Presenter> {
        fun onGroupList(groups: List<HongBaoGroup>?, exception: Exception?)

        fun onQueryRight(group: HongBaoGroup?, exception: Exception?)
    }

    interface Presenter : BasePresenter<View> {
        fun getGroupList()

        fun queryRight(group: HongBaoGroup)
    }

}
