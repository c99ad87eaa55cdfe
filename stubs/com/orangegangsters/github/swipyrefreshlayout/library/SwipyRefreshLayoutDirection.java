// Stand-in for the swipy refresh library (not served by any registry here): the direction a pull came from.
// The support library's SwipeRefreshLayout behind it only pulls from the top.
package com.orangegangsters.github.swipyrefreshlayout.library;

/**
 * Has only TOP; the library's enum has more directions.
 */
public enum SwipyRefreshLayoutDirection {
    TOP
}
