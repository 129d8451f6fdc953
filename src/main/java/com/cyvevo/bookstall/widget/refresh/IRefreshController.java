package com.cyvevo.bookstall.widget.refresh;

/**
 * Tells a RefreshLayout whether its content allows a pull to refresh now.
 */
public interface IRefreshController {
	boolean isReadyToRefresh();
}
