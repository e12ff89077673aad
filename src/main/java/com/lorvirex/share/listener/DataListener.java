package com.lorvirex.share.listener;

import com.lorvirex.share.domain.ShareData;

/**
 * Result of EventManager.getShareData, called on the EventManager thread.
 */
public interface DataListener {
    void onSuccess(ShareData shareData);

    void onError(String msg);
}
