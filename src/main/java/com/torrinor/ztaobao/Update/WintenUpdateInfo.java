package com.torrinor.ztaobao.Update;

import java.util.ArrayList;
import java.util.List;

/**
 * 文件名： WintenUpdateInfo.java 
 * <p>
 * 功能说明：保存每个升级项的信息
 * <p>
 */
public class WintenUpdateInfo {
    /**
     * Name, revision and URL stay null unless their element appears in the item.
     */
    private String m_strName = null;
    private String m_strRevision = null;
    private String m_strUpdateUrl = null;
    /**
     * Starts empty rather than null, so AddUpdateInfo works without a prior SetUpdateInfo.
     */
    private List<String> m_UpdateInfoList = new ArrayList<String>();

    /**
     * Element names the XML handler matches; renaming one changes which feed tags are read.
     */
    public final static String NAME_PREFIX = "Name";
    public final static String REVISION_PREFIX = "LatestRevision";
    public final static String UPDATEURL_PREFIX = "UpdateUrl";
    public final static String UPDATEINFO_PREFIX = "UpdateInfo";
    
    /**
     * 功能描述：设置更新项名字
     * <p>
     * 
     * @param strName 更新项名字
     */
    public void SetName(String strName){
        m_strName = strName;
    }
    
    /**
     * 功能描述：设置更新的版本号
     * <p>
     * 
     * @param strRevision 更新的版本号
     */
    public void SetRevision(String strRevision){
        m_strRevision = strRevision;
    }
    
    /**
     * 功能描述：设置更新的路径
     * <p>
     * 
     * @param strUpdateUrl 更新的路径
     */
    public void SetUpdateUrl(String strUpdateUrl){
        m_strUpdateUrl = strUpdateUrl;
    }
    
    public void AddUpdateInfo(String strUpdateInfo){
        m_UpdateInfoList.add(strUpdateInfo);
    }
    
    /**
     * 功能描述：设置更新内容信息
     * <p>
     * 
     * @param UpdateInfoList 更新内容信息
     */
    public void SetUpdateInfo(List<String> UpdateInfoList){
        // Keeps the given list itself, so later AddUpdateInfo calls add into the caller's list.
        m_UpdateInfoList = UpdateInfoList;
    }
    
    /**
     * 功能描述：获取更新项名字
     * <p>
     * 
     * @return 更新项名字
     */
    public String GetName(){
        return m_strName;
    }
    
    /**
     * 功能描述：获取更新的版本号
     * <p>
     * 
     * @return 更新的版本号
     */
    public String GetRevision(){
        return m_strRevision;
    }
    
    /**
     * 功能描述：获取更新的路径
     * <p>
     * 
     * @return 更新的路径
     */
    public String GetUpdateUrl(){
        return m_strUpdateUrl;
    }
    
    /**
     * 功能描述：获取更新内容信息
     * <p>
     * 
     * @return 更新内容信息
     */
    public List<String> GetUpdateInfo(){
        // Returns the live list; changes made by the caller show in this item.
        return m_UpdateInfoList;
    }
}
