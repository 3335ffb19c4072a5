package com.solvador.util;

import com.solvador.log.LogUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class HttpUtil {

	/**
	 * 참이면 2xx : 요청 성공
	 * @param code
	 * @return
	 */
	public static boolean isSuccessHttpCode(int code) {
		// Integer division maps 200..299 to 2, so any 2xx passes; negative codes down to -99 also
		// give 0, never 2.
		return code/100 == 2;
	}

	/**
	 * JSON 헤더 객체를 문자열 맵으로 변환한다. 실패 시 null 을 반환한다.
	 * @param logTag 로그 태그
	 * @param header 헤더 JSON 객체
	 *
	 * @return
	 */
	public static Map<String, String> parseHeaderValue(String logTag, JSONObject header) {
		Map<String, String> headers = new HashMap<String, String>();
		try {
			Iterator<String> keys = header.keys();
			while(keys.hasNext()) {
				String key = keys.next();
				headers.put(key, header.get(key).toString());
			}
		} catch(Exception e) {
			LogUtil.log(logTag, e);
			// Callers get null rather than a partial map when any key fails to read.
			headers = null;
		}
		return headers;
	}
}
