// Stand-in for the host platform's file record.
package kd.bos.servicehelper;

import java.util.Date;

public class FileRecord {
    private String url;
    private String type;
    private long userId;
    private Date createTime;

    public void setUrl(String url) {
        this.url = url;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    @Override
    public String toString() {
        return "FileRecord{url=" + url + ", type=" + type + ", userId=" + userId + ", createTime=" + createTime + "}";
    }
}
