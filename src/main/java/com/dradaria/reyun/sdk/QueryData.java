package com.dradaria.reyun.sdk;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows read for one upload: their ids, their JSON for the server and, for the hand-off, their
 * stored strings.
 */
public class QueryData {

    public ArrayList<String> idList;
    public JSONArray jsonStr;
    public List<String> dataList;

    public QueryData(ArrayList<String> idList, JSONArray jsonStr, List<String> dataList) {
        this.idList = idList;
        this.jsonStr = jsonStr;
        this.dataList = dataList;
    }
}
