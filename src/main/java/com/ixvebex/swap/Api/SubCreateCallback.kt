package com.ixvebex.swap.Api

// Default no-op result callback
internal object SubCreateCallback:(String) -> Unit{

    /**
     * Ignores the result string; as an object, one shared instance serves every caller.
     */
    override fun invoke(it: String) {

    }
}
