/*
 * Pairs an orgId with a nested GcmMessageVO; neither field has a setter, so only deserialisation
 * fills them.
 */
package com.fentadex.nutrifi.vo;

public class GCMGroupChallangeMessageVO {

    private long orgId;
    private GcmMessageVO gcmMessageVO;

    public long getOrgId() {
        return orgId;
    }

    public GcmMessageVO getGcmMessageVO() {
        return gcmMessageVO;
    }
}
