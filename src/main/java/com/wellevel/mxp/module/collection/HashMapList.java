/*
 * Groups string items under string keys, keeping each key's items in an insertion-ordered list
 * that add creates on the key's first use. get returns that stored list itself, or null for an
 * unknown key. keys copies the current key set in the HashMap's unspecified order.
 */
package com.wellevel.mxp.module.collection;

import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import java.util.ArrayList;
import java.util.HashMap;

public final class HashMapList
{
	private HashMap<String, Object> map = new HashMap<String, Object>();

	@SuppressWarnings("unchecked")
	public final ArrayList<Object> get(String key)
	{
		if (map.containsKey(key))
			return (ArrayList<Object>) map.get(key);
		else
			return null;
	}

	public final String[] keys()
	{
		Object[] keys = map.keySet().toArray();
		String[] items = new String[keys.length];
		int index = 0;
		
		for (Object key : keys)
			items[index++] = (String) key;
		
		return items;
	}

	@SuppressWarnings("unchecked")
	public final boolean add(String key, String item)
	{
		try
		{
			// Duplicate items are kept. On any exception, add reports and logs it and returns
			// false instead of throwing.
			if (map.containsKey(key))
			{
				ArrayList<Object> list = (ArrayList<Object>) map.get(key);
				list.add(item);
				map.put(key, list);
			}
			else
			{
				ArrayList<Object> list = new ArrayList<Object>();
				list.add(item);
				map.put(key, list);
			}
			return true;
		}
		catch (Exception e)
		{
            MXPReportHandler.getInstance().reportException(e);
            LogUtil.log("HashMapList", e);

			return false;
		}
	}

}
