// Stand-in for jp.wasabeef:recyclerview-animators' SlideInDownAnimator, whose served versions do
// not fit recyclerview-v7 28: added rows slide down into place while they fade in.
package jp.wasabeef.recyclerview.animators

import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.RecyclerView

open class SlideInDownAnimator : DefaultItemAnimator() {

    override fun animateAdd(holder: RecyclerView.ViewHolder): Boolean {
        val pending = super.animateAdd(holder)
        holder.itemView.translationY = -holder.itemView.height.toFloat()
        holder.itemView.animate().translationY(0f).setDuration(addDuration)
        return pending
    }

    override fun onAddFinished(item: RecyclerView.ViewHolder) {
        item.itemView.translationY = 0f
    }
}
