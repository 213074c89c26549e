package com.ixvebex.swap.ui.NavDrawer

/**
 * One drawer row: a drawable resource id and its title.
 */
data class NavigationItemModel(var icon: Int, var title: String)
