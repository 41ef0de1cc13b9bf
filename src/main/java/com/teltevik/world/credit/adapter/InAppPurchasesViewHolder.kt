/*
 * Holds a product row's two text views and fills them from a SkuDetails: the title goes in the
 * name view and the formatted price in the buy view, which also receives the click listener.
 */
package com.teltevik.world.credit.adapter

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.android.billingclient.api.SkuDetails
import com.teltevik.world.R

class InAppPurchasesViewHolder(item: View) : RecyclerView.ViewHolder(item) {

    private var productNameTextView: TextView = itemView.findViewById(R.id.productNameTextView)
    /**
     * Public because the adapter stores the bound product as a tag on this view.
     */
    var buyProductTextView: TextView = itemView.findViewById(R.id.buyProductTextView)

    fun setData(product: SkuDetails, onClickListener: View.OnClickListener) {
        productNameTextView.text = product.title
        buyProductTextView.text = product.price
        buyProductTextView.setOnClickListener(onClickListener)
    }
}
