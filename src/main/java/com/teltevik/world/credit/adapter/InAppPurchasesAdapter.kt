/*
 * Shows purchasable products in a RecyclerView, binding each SkuDetails into a row and sending
 * taps on its buy text to the listener. During binding the product is stored as a view tag on the
 * buy text. One shared click listener reads that tag back, so a recycled row reports the product
 * last bound to it. A null product list counts as empty.
 */
package com.teltevik.world.credit.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.android.billingclient.api.SkuDetails
import com.teltevik.world.R
import com.teltevik.world.credit.InAppPurchasesListener

class InAppPurchasesAdapter(
    private val context: Context,
    private var productList: List<SkuDetails>?,
    private val listener: InAppPurchasesListener
) : RecyclerView.Adapter<InAppPurchasesViewHolder>() {

    /**
     * Serves every row and depends on onBindViewHolder having already put the product under
     * R.id.product_tag.
     */
    private val buyProductClickListener =
        View.OnClickListener { view ->
            val product = view.getTag(R.id.product_tag) as SkuDetails
            listener.buyProduct(product)
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InAppPurchasesViewHolder {
        val itemView =
            LayoutInflater.from(context).inflate(R.layout.product_item_layout, parent, false)
        return InAppPurchasesViewHolder(itemView)
    }

    private fun setTag(holder: InAppPurchasesViewHolder, product: SkuDetails?) {
        holder.buyProductTextView.setTag(R.id.product_tag, product)
    }

    override fun onBindViewHolder(holder: InAppPurchasesViewHolder, position: Int) {
        // The safe call allows for a null list, and getItemCount then reports zero rows.
        val product = productList?.get(position)
        setTag(holder, product)
        product?.let {
            holder.setData(it, buyProductClickListener)
        }
    }

    override fun getItemCount(): Int {
        return productList?.size ?: 0
    }
}
