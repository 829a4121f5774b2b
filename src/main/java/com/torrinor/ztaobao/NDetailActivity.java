/*
 * Shows a swipeable pager of product items passed in the launching intent, starting at the index
 * in the "pos" extra, with comment, share and favorite actions for the current item. onCreate
 * wires views and the pager, then calls InitData for the first page; each page change calls
 * InitData again, which rebinds the action buttons to that item and requests its comment list.
 * Posting and listing comments both go through WCFApi with a Reply listener, which carries the
 * ApiFlag it was created under back to onComplete on the UI thread and drops superseded comment
 * lists. Login state and user name come from the "UserInfo" shared preferences, and favorites are
 * written through ZSQLiteNtDatabase.
 */
package com.torrinor.ztaobao;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torrinor.ztaobao.adapter.CommentListAdapter;
import com.torrinor.ztaobao.db.NameTx;
import com.torrinor.ztaobao.db.ZSQLiteNtDatabase;
import com.torrinor.ztaobao.jsonParse.BizException;
import com.torrinor.ztaobao.jsonParse.HttpJsonAdapter;
import com.torrinor.ztaobao.model.addcomment.AddComment;
import com.torrinor.ztaobao.model.commentlist.GetCommentInfo;
import com.torrinor.ztaobao.model.taobaoke_item;
import com.torrinor.ztaobao.model.taobaoke_items;
import com.torrinor.ztaobao.util.UiUtil;
import com.torrinor.ztaobao.wcf.WCFApi;
import com.torrinor.ztaobao.wcf.WcfApiListener;
import com.torrinor.ztaobao.wcf.WcfError;

import java.util.ArrayList;

public class NDetailActivity extends ZBaseActivity implements
        WcfApiListener {
    /**
     * Index of the page shown. It starts from the "pos" extra (0 when absent) and is updated in
     * onPageSelected, so onComplete can reload comments for the current item after a post.
     */
    private int pos = 0;
    /**
     * ViewPage的Adapter
     */
    private MyPagerAdapter awesomeAdapter;

    private ImageView pager_details_image;
    private TextView pager_details_price, pager_details_webview, pager_details_name;
    private Button mBack, searchBT;
    private LinearLayout comment, favorite, share;
    private TextView comment_tv, favorite_tv, share_tv;
    private RelativeLayout comment_RL;
    private ViewPager mViewPage;
    private EditText searchET;
    private ListView comment_lv;

    /**
     * True while the comment input panel is hidden. The comment button flips it along with
     * comment_RL's visibility, and page changes or a successful post reset it to true.
     */
    private boolean comment_b = true;

    ArrayList<taobaoke_item> mDatas;
    taobaoke_items taobaoke_items;

    /**
     * Request kind read by onComplete, either "ADDCOMMENT" or "COMMENTLIST". It is assigned before
     * each new Reply so that the Reply captures it.
     */
    private String ApiFlag = "ADDCOMMENT";

    private CommentListAdapter mCommentListAdapter;
    private AddComment mAddComment;
    private GetCommentInfo mGetCommentInfo;
    /**
     * Holds the "USERNAME" sent with a new comment and the "AUTO_LOGIN" flag that decides whether
     * the comment button opens the panel or the login screen.
     */
    private SharedPreferences loginShared;
    private int MOD = Context.MODE_PRIVATE;
    private ListView mComments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail_new);
        // The item list arrives as a serialized ArrayList under "taobaoke_items". The pager's page
        // count and every position lookup depend on it.
        mDatas = (ArrayList<taobaoke_item>) getIntent().getSerializableExtra("taobaoke_items");
        mBack = (Button) findViewById(R.id.back);
        if (getIntent() != null && getIntent().getExtras() != null) {
            pos = getIntent().getExtras().getInt("pos");
        }
        loginShared = this.getSharedPreferences("UserInfo", MOD);
        pager_details_name = (TextView) findViewById(R.id.details_name);
        pager_details_name.setTypeface(ZTaobaoApplication.tf);
        mViewPage = (ViewPager) findViewById(R.id.mViewPage);
        comment = (LinearLayout) findViewById(R.id.comment);
        favorite = (LinearLayout) findViewById(R.id.favorite);
        share = (LinearLayout) findViewById(R.id.share);
        comment_tv = (TextView) findViewById(R.id.comment_tv);
        comment_tv.setTypeface(ZTaobaoApplication.tf);
        favorite_tv = (TextView) findViewById(R.id.favorite_tv);
        favorite_tv.setTypeface(ZTaobaoApplication.tf);
        share_tv = (TextView) findViewById(R.id.share_tv);
        share_tv.setTypeface(ZTaobaoApplication.tf);
        comment_RL = (RelativeLayout) findViewById(R.id.comment_RL);
        searchET = (EditText) findViewById(R.id.searchET);
        searchBT = (Button) findViewById(R.id.searchBT);
        comment_lv = (ListView) findViewById(R.id.comment_LV);

        mCommentListAdapter = new CommentListAdapter(this);
        comment_lv.setAdapter(mCommentListAdapter);

        awesomeAdapter = new MyPagerAdapter();
        mViewPage.setAdapter(awesomeAdapter);
        // The page-change listener is registered after setCurrentItem, so selecting the start page
        // fires no onPageSelected; the InitData(pos) call below covers that first page directly.
        mViewPage.setCurrentItem(pos);
        mViewPage.setOnPageChangeListener(new GuidePageChangeListener());
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        InitData(pos);
    }

    /**
     * Binds the title, the comment request and the four buttons' listeners to the item at
     * position. The listeners capture that item, so each call replaces the previous ones and later
     * clicks act on the most recently selected page.
     */
    private void InitData(int position) {
        pager_details_name.setText(Html.fromHtml(mDatas.get(position).getTitle()));
        final taobaoke_item mtaobaoke_item = mDatas.get(position);
        // ApiFlag names the kind of the next request. Its Reply keeps it, so each reply is read
        // as the request that asked for it.
        ApiFlag = "COMMENTLIST";
        WCFApi.TestGetComment(new Reply(),
                mtaobaoke_item.getNum_iid() + "");
        searchBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = searchET.getText().toString();
                // Empty input only shows a toast. Otherwise the comment goes out with the stored
                // user name, which defaults to an empty string when none is saved.
                if (null != content && !content.equals("")) {
                    ApiFlag = "ADDCOMMENT";
                    String numid = mtaobaoke_item.getNum_iid() + "";
                    WCFApi.TestAddComment(new Reply(),
                            loginShared.getString("USERNAME", ""), numid, content);
                } else {
                    UiUtil.showToast(NDetailActivity.this,
                            "输入的评论不能为空！");
                }

            }
        });
        comment_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logged-in users toggle the comment panel. Others are sent to CenterActivity,
                // with UiUtil.loginFromDetail set to true before it starts.
                if (loginShared.getBoolean("AUTO_LOGIN", false)) {
                    if (comment_b) {
                        comment_RL.setVisibility(View.VISIBLE);
                        comment_b = false;
                    } else {
                        comment_RL.setVisibility(View.GONE);
                        comment_b = true;
                    }
                } else {
                    UiUtil.loginFromDetail = true;
                    Intent mIntent = new Intent(NDetailActivity.this,
                            CenterActivity.class);
                    startActivity(mIntent);
                }

            }
        });
        share_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares the title with its HTML markup rendered to text, a space, then the click
                // URL.
                String share = Html.fromHtml(mDatas.get(position).getTitle()) + " " + mDatas.get(position).getClick_url();
                UiUtil.Share(share, NDetailActivity.this);
            }
        });
        favorite_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the item's fields into a NameTx, turning num_iid and volume into strings,
                // and inserts it on each click. The success toast is shown as soon as insertMess
                // returns.
                NameTx mNameTx = new NameTx();
                String num_iid = "" + mtaobaoke_item.getNum_iid();
                mNameTx.setNum_iid(num_iid);
                String title = mtaobaoke_item.getTitle();
                mNameTx.setTitle(title);
                String click_url = mtaobaoke_item.getClick_url();
                mNameTx.setClick_url(click_url);
                String pic_url = mtaobaoke_item.getPic_url();
                mNameTx.setPic_url(pic_url);
                String price = mtaobaoke_item.getPrice();
                mNameTx.setPrice(price);
                String volume = "" + mtaobaoke_item.getVolume();
                mNameTx.setVolume(volume);
                ZSQLiteNtDatabase.Instance().insertMess(mNameTx);
                UiUtil.showToast(NDetailActivity.this, "收藏成功");
            }
        });
    }

    class GuidePageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Reloads comments for the new page through InitData, closes the comment panel and
            // tells the user when either end is reached. With 5 items, selecting index 4 shows the
            // no-more-after toast and selecting 0 the no-more-before one.
            pos = position;
            InitData(pos);
            comment_RL.setVisibility(View.GONE);
            comment_b = true;
            pager_details_name.setText(Html.fromHtml(mDatas.get(pos).getTitle()));
            if (pos == mDatas.size() - 1) {
                Toast.makeText(NDetailActivity.this, "亲，后面没有了",
                        Toast.LENGTH_SHORT).show();
            } else if (pos == 0) {
                Toast.makeText(NDetailActivity.this, "亲，前面没有了",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 初始化适配器内容
     */
    private class MyPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return mDatas.size();
        }

        @Override
        /**
         * 初始化item
         */
        public Object instantiateItem(View container, int position) {
            // Inflates a fresh page per position. The pager_details_* fields are overwritten on
            // each call, so they refer to the page instantiated last, not necessarily the one on
            // screen.
            View view = getLayoutInflater().inflate(
                    R.layout.item_details_pager_new, null);
            pager_details_image = (ImageView) view
                    .findViewById(R.id.pager_details_image);
            pager_details_price = (TextView) view
                    .findViewById(R.id.pager_details_price);
            pager_details_price.setTypeface(ZTaobaoApplication.tf);
            pager_details_webview = (TextView) view
                    .findViewById(R.id.pager_details_webview);
            pager_details_webview.setTypeface(ZTaobaoApplication.tf);
            final taobaoke_item mtaobaoke_item = mDatas.get(position);
            // The image URL is pic_url with "_300x300.jpg" appended, passed to setCacheImage
            // together with the item_bg drawable id.
            setCacheImage(pager_details_image, mtaobaoke_item.getPic_url() + "_300x300.jpg",
                    R.drawable.item_bg);
            pager_details_price.setText("￥" + mtaobaoke_item.getPrice());
            // Tapping the details text opens WebViewActivity with the item's click URL under the
            // "clickurl" key.
            pager_details_webview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String clickurl = mtaobaoke_item.getClick_url();
                    Intent mIntent = new Intent();
                    mIntent.setClass(NDetailActivity.this, WebViewActivity.class);
                    Bundle mBundle = new Bundle();
                    mBundle.putString("clickurl", clickurl);
                    mIntent.putExtras(mBundle);
                    NDetailActivity.this.startActivity(mIntent);
                }
            });
            ((ViewPager) container).addView(view, 0);
            // The view itself serves as the page key, which is why isViewFromObject compares by
            // identity and destroyItem removes the object as a view.
            return view;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            // Returns null, so no pager state is saved and restoreState has nothing to read back.
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }

        @Override
        public int getItemPosition(Object object) {

            return super.getItemPosition(object);

        }
    }

    @Override
    public void onComplete(final String json) {
        // ApiFlag here was set by the Reply just before the call, so the JSON is parsed as the
        // response to that Reply's request. The runnables run at once, because Reply already calls
        // in on the UI thread.
        if (ApiFlag.equals("ADDCOMMENT")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A BizException from parsing leaves mAddComment null, and then nothing is
                        // shown.
                        mAddComment = HttpJsonAdapter.getInstance().get(json,
                                AddComment.class);
                    } catch (BizException e) {
                        e.printStackTrace();
                        Log.v("AddUserBasicInfo", e.getMessage());
                        mAddComment = null;
                    }
                    if (null != mAddComment) {
                        // Result "0" counts as success. The flag is switched to COMMENTLIST before
                        // the new Reply is made, so that Reply takes a fresh list number, and the
                        // refreshed list for the item at pos replaces any older one still pending.
                        if (mAddComment.getResult().equals("0")) {

                            UiUtil.showToast(NDetailActivity.this,
                                    "发表评论成功");
                            ApiFlag = "COMMENTLIST";
                            WCFApi.TestGetComment(new Reply(),
                                    mDatas.get(pos).getNum_iid() + "");
                            comment_RL.setVisibility(View.GONE);
                            comment_b = true;
                        } else {
                            UiUtil.showToast(NDetailActivity.this,
                                    mAddComment.getDesc());
                        }
                    }
                }
            });
        } else if (ApiFlag.equals("COMMENTLIST")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mGetCommentInfo = HttpJsonAdapter.getInstance().get(json,
                                GetCommentInfo.class);
                    } catch (BizException e) {
                        e.printStackTrace();
                        Log.v("AddUserBasicInfo", e.getMessage());
                        mGetCommentInfo = null;
                    }
                    if (null != mGetCommentInfo) {
                        // On result "0" the adapter gets the new list and comment_lv is passed to
                        // UiUtil's setListViewHeightBasedOnChildren. Any other result shows the
                        // server's desc text.
                        if (mGetCommentInfo.getResult().equals("0")) {
                            mCommentListAdapter.setmDatas(mGetCommentInfo
                                    .getCommentList());
                            UiUtil uiUtil = new UiUtil();
                            uiUtil.setListViewHeightBasedOnChildren(comment_lv);
                        } else {
                            UiUtil.showToast(NDetailActivity.this,
                                    mGetCommentInfo.getDesc());
                        }
                    }
                }
            });
        }
    }

    /**
     * Reply forwards errors and exceptions here without moving them onto the UI thread, and both
     * handlers do nothing.
     */
    @Override
    public void onError(WcfError error) {

    }

    @Override
    public void onException(Exception e) {

    }

    /** The comment lists asked for so far; only the reply to the last one is shown. */
    private int commentLists;

    /**
     * Listens for one request: keeps the ApiFlag it was sent with and hands its reply to
     * onComplete on the UI thread with that flag, dropping a comment list that a later one
     * replaces.
     */
    private class Reply implements WcfApiListener {
        /**
         * Field initializers run when new Reply() is evaluated, so flag is the ApiFlag set just
         * before the request, and a COMMENTLIST request bumps commentLists and keeps the new
         * count. Example: page 0 asks for list 1, then a swipe to page 1 asks for list 2; when
         * list 1's reply arrives, 1 != 2 and it is dropped.
         */
        private final String flag = ApiFlag;
        private final int list = flag.equals("COMMENTLIST") ? ++commentLists : 0;

        @Override
        public void onComplete(final String json) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // list is 0 for an ADDCOMMENT reply, which always passes. ApiFlag is restored
                    // right before the call because a later request may have changed it while this
                    // one was in flight.
                    if (list == 0 || list == commentLists) {
                        ApiFlag = flag;
                        NDetailActivity.this.onComplete(json);
                    }
                }
            });
        }

        @Override
        public void onError(WcfError e) {
            NDetailActivity.this.onError(e);
        }

        @Override
        public void onException(Exception e) {
            NDetailActivity.this.onException(e);
        }
    }

}
