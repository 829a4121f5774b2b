/*
 * Parses an update description XML through SAX callbacks into a list of WintenUpdateInfo records,
 * one per Item element. startElement raises a flag for the field being entered. characters
 * collects text into one shared buffer while inside an Item. endElement trims that buffer into the
 * current record and empties it. startDocument must run before either getter is used, since it
 * creates the list they read.
 */
package com.torrinor.ztaobao.Update;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 文件名： UpdateXMLHandler.java 
 * <p>
 * 功能说明：用来处理XML文档的类
 * <p>
 */
public class UpdateXMLHandler extends DefaultHandler {
    private final static String ITEM_PREFIX = "Item";
    /**
     * Created in startDocument, so it stays null until a parse has begun; each new parse replaces
     * it.
     */
    private List<WintenUpdateInfo> m_List = null;
    /**
     * Record for the open Item: replaced at each Item start and added to the list when that Item
     * ends.
     */
    WintenUpdateInfo m_UpdateInfo = null;
    private boolean in_Item = false;
    private boolean in_Name = false;
    private boolean in_Revision = false;
    private boolean in_UpdateUrl = false;
    private boolean in_UpdateInfo = false;
    /**
     * Holds the text of the current field; emptied after each field ends so that values do not run
     * together.
     */
    private StringBuffer m_Buf = new StringBuffer();
    
    /**
     * 功能描述：返回解析的升级信息
     * <p>
     * 
     * @return List<WintenUpdateInfo> 解析出来的升级信息
     */
    public List<WintenUpdateInfo> GetUpdateInfo() {
        return m_List;
    }
    
    /**
     * 功能描述：根据Name得到对应的升级节点信息
     * <p>
     * 
     * @param strName 升级节点名字
     * @return WintenUpdateInfo 对应的升级节点信息，找不到时为null
     */
    public WintenUpdateInfo GetUpdateInfo(String strName) {
        // Linear search that returns the first record whose name equals strName, or null when none
        // matches; it needs a parse to have started, because m_List is null before startDocument.
        int iCount = m_List.size();
        
        WintenUpdateInfo UpdateInfo = null;
        for (int i=0; i<iCount; i++) {
            WintenUpdateInfo TmpInfo = m_List.get(i);
            if (TmpInfo.GetName().equals(strName)) {
                UpdateInfo = TmpInfo;
                break;
            }
        }
        
        return UpdateInfo;
    }
    
    /*
     * 用来标识解析开始
     */
    @Override
    public void startDocument() throws SAXException {
        super.startDocument();

        // 初始化对象
        m_List = new ArrayList<WintenUpdateInfo>();
    }
    
    /*
     * 用来标识解析结束
     */
    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
    }

    /*
     * 解析xml元素
     */
    @Override
    public void startElement(String uri, String localName, String qName,
            Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        if (localName.equals(ITEM_PREFIX)) {
            this.in_Item = true;
            m_UpdateInfo = new WintenUpdateInfo();
        }else if (localName.equals(WintenUpdateInfo.NAME_PREFIX)){
            // Field tags count only inside an Item; outside one they are ignored.
            if (this.in_Item){
                this.in_Name = true;
            }
        }else if (localName.equals(WintenUpdateInfo.REVISION_PREFIX)){
            if (this.in_Item){
                this.in_Revision = true;
            }
        }else if (localName.equals(WintenUpdateInfo.UPDATEURL_PREFIX)){
            if (this.in_Item){
                this.in_UpdateUrl = true;
            }
        }else if (localName.equals(WintenUpdateInfo.UPDATEINFO_PREFIX)){
            if (this.in_Item){
                this.in_UpdateInfo = true;
            }
        }
    }
    
    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        super.endElement(uri, localName, qName);
        
        if (localName.equals(ITEM_PREFIX)){
            if (this.in_Item){
                this.in_Item = false;
                
                m_List.add(m_UpdateInfo);
            }
        }else if (localName.equals(WintenUpdateInfo.NAME_PREFIX)){
            if (this.in_Name){
                this.in_Name = false;
                
                // Trimming removes the whitespace collected between tags along with the field
                // text, so a Name of " app " is stored as "app".
                m_UpdateInfo.SetName(m_Buf.toString().trim());
                m_Buf.setLength(0);
            }
        }else if (localName.equals(WintenUpdateInfo.REVISION_PREFIX)){
            if (this.in_Revision){
                this.in_Revision = false;
                
                m_UpdateInfo.SetRevision(m_Buf.toString().trim());
                
                m_Buf.setLength(0);
            }
        }else if (localName.equals(WintenUpdateInfo.UPDATEURL_PREFIX)){
            if (this.in_UpdateUrl){
                this.in_UpdateUrl = false;
                m_UpdateInfo.SetUpdateUrl(m_Buf.toString().trim());
                
                m_Buf.setLength(0);
            }
        }else if (localName.equals(WintenUpdateInfo.UPDATEINFO_PREFIX)){
            if (this.in_UpdateInfo){
                this.in_UpdateInfo = false;
                // Appends rather than replaces, so several UpdateInfo elements in one Item build
                // an ordered list.
                m_UpdateInfo.AddUpdateInfo(m_Buf.toString().trim());
                
                m_Buf.setLength(0);
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        super.characters(ch, start, length);
         
        // Text is kept for the whole Item, including whitespace between child tags; SAX may
        // deliver one value in several chunks, which the buffer joins.
        if (in_Item){
            m_Buf.append(ch, start, length);
        }
    }
}
