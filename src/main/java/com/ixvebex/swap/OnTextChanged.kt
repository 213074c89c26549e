/*
 * Callback that receives a position index and its new text.
 */
package com.ixvebex.swap

interface OnTextChanged {
    fun txtChanged(position: Int, chars: String)
}
