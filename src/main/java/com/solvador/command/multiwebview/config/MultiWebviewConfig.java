/*
 * Holds the settings for one web view opened through the multi-webview feature, created only
 * through the nested builder. Callers start the builder with an id, chain its setters, and build()
 * copies each builder field into a new config. Because the constructor overwrites every field
 * initializer, a built config carries the builder's defaults for any setter not called. After
 * building, customData is the only value that can still be replaced.
 */
package com.solvador.command.multiwebview.config;

import org.json.JSONObject;

/**
 * MultiWebViewの設定を行うBean
 *
 */
public final class MultiWebviewConfig {

	private String uniqueId;
	private String url;
	private boolean refresh;
	private JSONObject customData;
	private boolean clearCache = false;
	private boolean clearSessionCache = false;
	private String transitionDirection = "";
	private int transitionDuration = 1;
	private boolean hide = true;
	private JSONObject reqHeaderValues;

	/**
	 * Private, so build() is the only way to create a config. It copies references, so the
	 * JSONObjects are shared with the builder and with whoever supplied them.
	 */
	private MultiWebviewConfig(MultiWebviewConfigBuilder builder) {

		uniqueId = builder.uniqueId;
		url = builder.url;
		refresh = builder.refresh;
		customData = builder.customData;
		clearCache = builder.clearCache;
		clearSessionCache = builder.clearSessionCache;
		transitionDirection = builder.transitionDirection;
		transitionDuration = builder.transitionDuration;
		hide = builder.hide;
		reqHeaderValues = builder.reqHeaderValues;
	}

	/**
	 * Defaults for a bare builder: url "", direction "", transitionDuration 1, refresh, both cache
	 * flags and hide false, and empty customData and reqHeaderValues objects.
	 */
	public final static class MultiWebviewConfigBuilder {
		/**
		 * Fixed at construction and never validated; BMultiWebview builds the host's config with
		 * "".
		 */
		private final String uniqueId;
		String url = "";
		boolean refresh = false;
		JSONObject customData = new JSONObject();
		boolean clearCache = false;
		private boolean clearSessionCache = false;
		String transitionDirection = "";
		int transitionDuration = 1;
		boolean hide = false;
		JSONObject reqHeaderValues = new JSONObject();

		/**
		 * コンストラクタ
		 * @param uniqueId
		 */
		public MultiWebviewConfigBuilder(String uniqueId) {
			this.uniqueId = uniqueId;
		}

		public final MultiWebviewConfigBuilder setUrl(String url) {
			this.url = url;
			return this;
		}

		public final MultiWebviewConfigBuilder setRefresh(boolean refresh) {
			this.refresh = refresh;
			return this;
		}

		public final MultiWebviewConfigBuilder setCustomData(JSONObject customData) {
			this.customData = customData;
			return this;
		}

		public final MultiWebviewConfigBuilder setClearCache(boolean clearCache) {
			this.clearCache = clearCache;
			return this;
		}
		public final MultiWebviewConfigBuilder setClearSessionCache(boolean clearSessionCache) {
			this.clearSessionCache = clearSessionCache;
			return this;
		}

		public final MultiWebviewConfigBuilder setTransitionDirection(String transitionDirection) {
			this.transitionDirection = transitionDirection;
			return this;
		}

		public final MultiWebviewConfigBuilder setTransitionDuration(int transitionDuration) {
			this.transitionDuration = transitionDuration;
			return this;
		}

		public final MultiWebviewConfigBuilder setHide(boolean hide) {
			this.hide = hide;
			return this;
		}

		public final MultiWebviewConfigBuilder setReqHeaderValues(JSONObject reqHeaderValues) {
			this.reqHeaderValues = reqHeaderValues;
			return this;
		}

		/**
		 * ConfigBuilderを全部指定し終わった後にコールする<BR>
		 * MultiWebviewConfigBuilderの個設定を元にMultiWebviewConfigを生成する<BR>
		 *
		 * @return 設定済みのMultiWebviewConfig
		 */
		public final MultiWebviewConfig build(){
			// Performs no checks and returns a new config on each call, so one builder can produce
			// several configs that share the same JSON objects.
			return new MultiWebviewConfig(this);
		}
	}

	/**
	 * @return uniqueId
	 */
	public final String getUniqueId() {
		return uniqueId;
	}

	/**
	 * @return url
	 */
	public final String getUrl() {
		return url;
	}

	/**
	 * 再読み込み
	 */
	public final boolean isRefresh() {
		return refresh;
	}

	/**
	 * カスタムデータ
	 */
	public final JSONObject getCustomData() {
		return customData;
	}

	/**
	 * カスタムデータ
	 * @param customData
	 */
	public final void setCustomData(JSONObject customData) {
		// Replaces only this config's reference; anyone holding the previous object keeps it
		// unchanged.
		this.customData = customData;
	}

	/**
	 * キャッシュクリア
	 */
	public final boolean isClearCache() {
		return clearCache;
	}

	/**
	 * セッションキャッシュクリア
	 */
	public final boolean isClearSessionCache() {
		return clearSessionCache;
	}

	/**
	 * アニメーションの方向
	 */
	public final String getTransitionDirection() {
		return transitionDirection;
	}

	/**
	 * アニメーションの長さ
	 */
	public final int getTransitionDuration() {
		return transitionDuration;
	}

	/**
	 * @return hide
	 */
	public final boolean isHide() {
		return hide;
	}

	/**
	 * @return reqHeaderValues
	 */
	public final JSONObject getReqHeaderValues() {
		return reqHeaderValues;
	}

}
