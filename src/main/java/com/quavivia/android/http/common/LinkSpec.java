package com.quavivia.android.http.common;

/**
 * @param url 链接url地址
 * @param start 链接开始位置
 * @param end  链接结束位置
 */
class LinkSpec {
    /**
     * Holds one matched link; start and end are its positions in the text.
     */
    String url;
    int start;
    int end;
}
