package com.lorvirex.common.db;

import java.util.ArrayList;
import java.util.List;

/**
 * Stored batches: ids and data line up by index.
 */
public class MsgModel {
    private final List<String> idList = new ArrayList<String>();
    private final List<String> dataList = new ArrayList<String>();

    public List<String> getIdList() {
        return idList;
    }

    public List<String> getDataList() {
        return dataList;
    }
}
