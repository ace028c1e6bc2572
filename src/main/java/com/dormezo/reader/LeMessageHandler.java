/*
 * Builds JSON requests for a book-reading service and parses its JSON replies, on top of
 * HttpMsgHandler. Each send method fills a parameter object and wraps it with requestBody in a
 * common envelope holding versions, channel, session id, request name and request id. It posts
 * that to AppRootUrl plus one fixed endpoint path, along with one of the integer request codes
 * below. Each parse method takes the Message whose obj holds the reply text, usually screens it
 * with hasSystemError, and copies known keys into LeBook, Category, LoginResp or ShelfResp
 * objects, leaving absent keys at their defaults. Login and shelf sync also write into the shared
 * LeReaderData singleton: the session id, the shelf anchor and a last-read time, and later
 * requests read the session id back.
 */
package com.dormezo.reader;

import android.os.Handler;
import android.os.Message;

import com.dormezo.reader.data.LeBook;
import com.dormezo.reader.data.LeFeedBack;
import com.dormezo.reader.data.LeReaderData;
import com.dormezo.reader.data.LeUser;
import com.dormezo.util.Helper;
import com.dormezo.util.HttpMsgHandler;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every request goes to the same endpoint path. Requests differ only by the rname and rpid in the
 * envelope, their parameters, and the integer code passed with them to sendHttpPostMsg.
 */
public class LeMessageHandler extends HttpMsgHandler {


    /**
     * Request codes passed to sendHttpPostMsg with each request. GetCategory and SubGetCategory
     * both hold 101.
     */
    public static final int BookList = 102 ;
    public static final int BookSearchList = 103 ;
    public static final int REGISTERBYMOB = 105 ;
    public static final int GETCHECKCODE = 106 ;
    public static final int GETFEEDBACK = 109;
    public static final int GetUserInfo = 107 ;
    public static final int Login = 104 ;
    public static final int GetShelf = 108 ;
    public static final int SyncShelfBook = 110 ;
    public static final int LOGOUT = 112 ;
    public static final int FINDPWD = 111 ;
    public static final int GetCategory = 101;
    public static final int SubGetCategory = 101;
    public static final int RESETPWD = 113 ;
    public static final int RESETNICKNAME = 114 ;
    public static final int REGISTER = 115 ;
    public static final int SENDCODE = 116 ;
    public static final int SENDPSW = 117 ;
    public static final int SENDGETRECOMMEND = 118 ;
    /**
     * Result of parseSyncBookShelfMsg. results holds BookReq entries with only bookid and status
     * set, status being taken from the server's result key. booklist holds the books returned, and
     * anchor and userid come from pdata.
     */
    public static class ShelfResp {
        public List results;
        public String anchor;
        public int userid;
        public List<LeBook>  booklist;
    }
    /**
     * One book's reading state as sent in client_books by sendSyncBookShelfMsg, where recentTime
     * goes out under the key lastReadTime. parseSyncBookShelfMsg reuses the type for per-book
     * results.
     */
    public static class BookReq {

        public int bookid;
        public String recentTime;
        public int status;
        public int paragraphIndex;
        public int elementIndex;
        public int charIndex;
        public int curPageIndex;
        public int totalPageCount;
    }

    public static class Category{
        /**
         * Static, so every Category instance and setLstSubCategory share one list; nothing in this
         * handler fills it.
         */
        public static List<Category> lstSubCategory = new ArrayList<Category>();
        int typeId;
        String name ;
        String description;
        String img;
        int parentId;

        public  static  List<Category> getLstSubCategory() {
            return lstSubCategory;
        }
        /**
         * Although this is an instance method, it replaces the single static list seen by all
         * categories.
         */
        public void setLstSubCategory(List<Category> lstSubCategory) {
            Category.lstSubCategory = lstSubCategory;
        }
        public int getTypeId() {
            return typeId;
        }
        public void setTypeId(int typeId) {
            this.typeId = typeId;
        }
        public int getParentId() {
            return parentId;
        }
        public void setParentId(int parentId) {
            this.parentId = parentId;
        }
        public String getName() {
            return name;
        }
        public void setName(String name) {
            this.name = name;
        }
        public String getDescription() {
            return description;
        }
        public void setDescription(String description) {
            this.description = description;
        }

        public String getImg() {
            return img;
        }
        public void setImg(String img) {
            this.img = img;
        }
    }

    /**
     * wnd is passed to HttpMsgHandler unchanged.
     */
    public LeMessageHandler(Handler wnd){
        super(wnd);
    }
    /**
     * Error carrier filled by hasSystemError and the parse methods. perrcode stays -1 and perrmsg
     * stays empty when the reply carries neither. It is not static, so creating one needs an
     * enclosing handler instance.
     */
    public class LoginResp{
        public int pret;
        public int perrcode = -1;
        public String perrmsg ="";
        public LeUser account = new LeUser();
    }

    /**
     * Reads categories from the top-level bookTypelst key, not from presp.pdata as the book lists
     * do. Returns an empty list on a system error or when the key is absent. If a JSONException
     * hits midway, the categories parsed so far are returned.
     */
    public List<Category> parseGetBookCategoryResp(Message msg){
        LoginResp mesgs = new LoginResp();
        List<Category> lstCategory = new ArrayList<Category>();
        try {
            // msg.obj must be the reply body as a String; the cast fails for anything else.
            JSONObject joResp = new JSONObject((String)msg.obj);
            if(hasSystemError(joResp, mesgs))
                return lstCategory;
            if(joResp.has("bookTypelst")){
                JSONArray jsonArr2 = joResp.getJSONArray("bookTypelst");
                for(int j=0;j<jsonArr2.length();j++)
                {
                    JSONObject joRes = (JSONObject)jsonArr2.opt(j);
                    Category category = new Category();
                    // Missing keys leave typeId and parentId at 0 and the string fields at null.
                    if(joRes.has("typeId")){
                        category.typeId = joRes.getInt("typeId") ;
                    }
                    if(joRes.has("parentId")){
                        category.parentId = joRes.getInt("parentId") ;
                    }
                    if(joRes.has("name")){
                        category.name = joRes.getString("name") ;
                    }
                    if(joRes.has("description")){
                        category.description = joRes.getString("description") ;
                    }
                    if(joRes.has("img")){
                        category.img = joRes.getString("img") ;
                    }
                    lstCategory.add(category);
                }
                return lstCategory;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return lstCategory;
    }



    public void sendUserBookToServer(int userId, LeBook book){

    }
    /**
     * Walks presp, then pdata, then booklist; a missing level yields an empty list. Example:
     * {"pret":1,"presp":{"pdata":{"booklist":[{"name":"A","price":3}]}}} gives one LeBook with
     * name A, price 3 and every other field at its default.
     */
    public List<LeBook> parseGetBookList(Message msg){
        List<LeBook> lstbook = new ArrayList<LeBook>();
        LoginResp mesgs = new LoginResp();
        try{
            JSONObject joResp = new JSONObject((String)msg.obj);
            // mesgs is local, so the error code and message found by hasSystemError are dropped.
            // The caller only sees an empty list.
            if(hasSystemError(joResp, mesgs))
                return lstbook;
            if(joResp.has("presp")) {
                JSONObject joResp2 = joResp.getJSONObject("presp");
                if(joResp2.has("pdata")){
                    JSONObject joResp3 =joResp2.getJSONObject("pdata");
                    if(joResp3.has("booklist")){
                        JSONArray joArr=joResp3.getJSONArray("booklist");
                        for(int j=0;j<joArr.length();j++){
                            JSONObject joRes =joArr.getJSONObject(j);
                            LeBook book = new LeBook();
                            if(joRes.has("author")){
                                book.author = joRes.getString("author") ;
                            }
                            if(joRes.has("thumbnail")){
                                book.thumbnail = joRes.getString("thumbnail");
                            }
                            if(joRes.has("imagePath")){
                                book.imagePath = joRes.getString("imagePath");
                            }
                            if(joRes.has("price")){
                                // getInt converts any JSON number, so a price of 3.5 would be
                                // stored as 3.
                                book.price = joRes.getInt("price");
                            }
                            if(joRes.has("name")){
                                book.name = joRes.getString("name");
                            }
                            if(joRes.has("path")){
                                book.path = joRes.getString("path");
                            }
                            if(joRes.has("typeId")){
                                book.typeId = joRes.getInt("typeId");
                            }
                            if(joRes.has("bookId")){
                                book.bookId = joRes.getInt("bookId");
                            }
                            if(joRes.has("introduce")){
                                book.introduce = joRes.getString("introduce");
                            }
                            lstbook.add(book);
                        }
                        return lstbook;
                    }
                }
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }

        return lstbook;
    }


    /**
     * keywords go out as the condition parameter under rname query_book. No session id is sent.
     */
    public void sendGetBookSearchListMsg( String keywords) throws Exception {
        JSONObject joParam =new JSONObject();
        joParam.put("condition",keywords);

        JSONObject jsonOb = requestBody(joParam,"query_book","100011",""+LeReaderData.rKey,null);
        sendHttpPostMsg( LeReaderData.getInstance().AppRootUrl + "api/lereader/p1/index", null, jsonOb.toString(), BookSearchList);

    }

    /**
     * The password is MD5-hashed with Helper.Md5 before it is put in the request; regtype and
     * account are sent as given. No session id is attached, because the login reply is what
     * supplies one.
     */
    public void sendLoginMsg(String regtype,String account,String password) throws JSONException{
        JSONObject joParam =new JSONObject();
        joParam.put("regtype",regtype);
        joParam.put("account",account);
        joParam.put("password", Helper.Md5(password));
        JSONObject jsonOb = requestBody(joParam,"login","100003",""+LeReaderData.rKey,null);
        sendHttpPostMsg( LeReaderData.getInstance().AppRootUrl + "api/lereader/p1/index", null, jsonOb.toString(), Login);
    }

    /**
     * On a system error the returned LoginResp carries pret, plus perrcode and perrmsg from
     * perror. Otherwise perrcode and perrmsg come from presp, and the account fields come from
     * presp.pdata.
     */
    public LoginResp parseLoginResp(Message msg){
        LoginResp mesgs = new LoginResp();
        try {
            JSONObject joResp = new JSONObject((String)msg.obj);
            if(hasSystemError(joResp, mesgs))
                return mesgs;
            if(joResp.has("presp")){
                JSONObject joResp2 = joResp.getJSONObject("presp");
                if(joResp2.has("perrcode")){
                    mesgs.perrcode = joResp2.getInt("perrcode");
                }
                if(joResp2.has("perrmsg")){
                    mesgs.perrmsg = joResp2.getString("perrmsg");
                }
                if(joResp2.has("pdata")){
                    JSONObject joResp3 =joResp2.getJSONObject("pdata");
                    if(joResp3.has("sid")){
                        // The sid is also stored in the LeReaderData singleton as RSID.
                        // sendLogoutMsg, sendFeedBackMsg, sendResetPwdMsg and sendResetInfoMsg
                        // later put RSID in their envelopes.
                        LeReaderData.getInstance().RSID = joResp3.getString("sid");
                        mesgs.account.setSid(joResp3.getString("sid"));
                    }
                    if(joResp3.has("sid_expire")){
                        // The login time is stamped with the local clock only when an expiry
                        // arrives, so both values are set together.
                        mesgs.account.setSid_expire(joResp3.getInt("sid_expire")) ;
                        mesgs.account.setLoginTime(System.currentTimeMillis());
                    }
                    if(joResp3.has("userid")){
                        mesgs.account.setUserid(joResp3.getInt("userid"));
                    }
                    if(joResp3.has("gender")){
                        mesgs.account.setGender(joResp3.getInt("gender"));
                    }
                    if(joResp3.has("name")){
                        mesgs.account.setName(joResp3.getString("name"));
                    }
                    if(joResp3.has("nickname")){
                        mesgs.account.setNickname(joResp3.getString("nickname"));
                    }
                    if(joResp3.has("email")){
                        mesgs.account.setEmail(joResp3.getString("email"));
                    }
                    if(joResp3.has("mobile")){
                        mesgs.account.setMobile(joResp3.getString("mobile"));
                    }
                    if(joResp3.has("account")){
                        mesgs.account.setAccount(joResp3.getString("account"));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mesgs;
    }

    // pret == 1 means success; a missing response counts as an error
    public boolean hasSystemError(JSONObject joResp,LoginResp mesgs)
            throws JSONException{
        // Returns false when the key pret is missing, as well as when it equals 1. Examples:
        // {"pret":1} gives false, and {} gives false.
        // {"pret":0,"perror":{"perrcode":7,"perrmsg":"x"}} gives true, with perrcode 7 and perrmsg
        // x. A non-numeric pret makes getInt throw, and the JSONException reaches the caller's
        // catch.
        boolean hasError = (joResp == null);
        if(joResp != null){
            if(joResp.has("pret")){
                // Set before the pret test so that any pret other than 1 reports an error even
                // when no perror object follows.
                hasError = true;
                mesgs.pret = joResp.getInt("pret");
                if(mesgs.pret == 1)
                    return false;
                if(joResp.has("perror")){
                    JSONObject joResp2=joResp.getJSONObject("perror");
                    if(joResp2.has("perrmsg")){
                        mesgs.perrmsg = joResp2.getString("perrmsg");
                    }
                    if(joResp2.has("perrcode")){
                        mesgs.perrcode = joResp2.getInt("perrcode");
                        switch(mesgs.perrcode){
                            default:
                                break;
                        }
                    }
                }

            }
        }
        return hasError;
    }

    /**
     * Sends an empty parameter object, so the session is identified only by the RSID stored by
     * parseLoginResp.
     */
    public void sendLogoutMsg() throws JSONException{
        JSONObject joParam =new JSONObject();
        JSONObject jsonOb = requestBody(joParam,"logout","100004",""+LeReaderData.rKey,LeReaderData.getInstance().RSID);

        sendHttpPostMsg( LeReaderData.getInstance().AppRootUrl + "api/lereader/p1/index", null, jsonOb.toString(), LOGOUT);

    }



    /**
     * Registration that carries the verification code requested through sendGetCheckCodeMsg. Every
     * field is sent and the password is hashed. The request goes out with the REGISTERBYMOB code.
     */
    public void sendGetRegisterMsg_1(String regtype, LeUser account ) throws JSONException, UnsupportedEncodingException {
        JSONObject joParam =new JSONObject();

        joParam.put("regtype",regtype);
        joParam.put("verifycode",account.getCode());
        joParam.put("nickname",account.getNickname());
        joParam.put("password", Helper.Md5(account.getPassword()));
        joParam.put("mobile", account.getMobile());
        joParam.put("account", account.getAccount());
        JSONObject jsonOb = requestBody(joParam,"register","100002",""+LeReaderData.rKey,null);

        sendHttpPostMsg( LeReaderData.getInstance().AppRootUrl + "api/lereader/p1/index", null, jsonOb.toString(), REGISTERBYMOB);
    }

    /**
     * Registration without a verification code. mobile is added only when Helper.validMobile
     * accepts it. The request goes out with the REGISTER code, so the two registration flows can
     * be told apart by code.
     */
    public void sendGetRegisterMsg_2(String regtype,LeUser account ) throws JSONException, UnsupportedEncodingException {
        JSONObject joParam =new JSONObject();

        joParam.put("regtype", regtype);
        joParam.put("account", account.getAccount());
        if(Helper.validMobile(account.getMobile()))
        {
            joParam.put("mobile", account.getMobile());
        }
        joParam.put("password", Helper.Md5(account.getPassword()));

        JSONObject jsonOb = requestBody(joParam,"register","100002",""+LeReaderData.rKey,null);

        sendHttpPostMsg( LeReaderData.getInstance().AppRootUrl + "api/lereader/p1/index", null, jsonOb.toString(), REGISTER);
    }

    /**
     * The integer type is sent unchanged alongside the mobile number, with no session id.
     */
    public void sendGetCheckCodeMsg( String mobile,int type ) throws JSONException {
        JSONObject joParam =new JSONObject();

        joParam.put("mobile",mobile);
        joParam.put("type",type);

        JSONObject jsonOb = requestBody(joParam,"send_verifycode","100006",""+LeReaderData.rKey,null);
        sendHttpPostMsg( LeReaderData.getInstance().AppRootUrl + "api/lereader/p1/index", null, jsonOb.toString(), GETCHECKCODE);
    }

    /**
     * Reads the top-level bookShelf array. Unlike parseGetBookList, the path comes from bookPath
     * and bookFile is read too. A system error or an absent array gives an empty list; a
     * JSONException midway returns the books parsed so far.
     */
    public List<LeBook> parseGetShelfBookList(Message msg){
        List<LeBook> lstbook = new ArrayList<LeBook>();
        LoginResp mesgs = new LoginResp();
        try {
            JSONObject joResp = new JSONObject((String)msg.obj);
            if(hasSystemError(joResp, mesgs))
                return lstbook;

            if(joResp.has("bookShelf")){
                JSONArray jsonArr2 = joResp.getJSONArray("bookShelf");
                for(int j=0;j<jsonArr2.length();j++)
                {
                    JSONObject joRes = (JSONObject)jsonArr2.opt(j);
                    LeBook book = new LeBook();
                    if(joRes.has("author")){
                        book.author = joRes.getString("author") ;
                    }
                    if(joRes.has("bookPath")){
                        book.path = joRes.getString("bookPath");
                    }
                    if(joRes.has("thumbnail")){
                        book.thumbnail = joRes.getString("thumbnail");
                    }
                    if(joRes.has("imagePath")){
                        book.imagePath = joRes.getString("imagePath");
                    }
                    if(joRes.has("price")){
                        book.price = joRes.getInt("price");
                    }
                    if(joRes.has("name")){
                        book.name = joRes.getString("name");
                    }
                    if(joRes.has("bookFile")){
                        book.bookFile = joRes.getString("bookFile");
                    }
                    if(joRes.has("typeId")){
                        book.typeId = joRes.getInt("typeId");
                    }
                    if(joRes.has("imagePath")){
                        book.imagePath = joRes.getString("imagePath");
                    }
                    if(joRes.has("bookId")){
                        book.bookId = joRes.getInt("bookId");
                    }
                    if(joRes.has("introduce")){
                        book.introduce = joRes.getString("introduce");
                    }

                    lstbook.add(book);
                }
                return lstbook;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return lstbook;
    }

    /**
     * Each BookReq becomes one client_books entry in list order, and an empty list sends an empty
     * array. Unlike the other session requests, the session id comes from LeReaderData's
     * user.getSid() rather than RSID, so that user object must exist before this is called.
     */
    public void sendSyncBookShelfMsg(int userId,String anchor,List<BookReq> lstBook) throws JSONException {
        JSONArray arrJson  = new JSONArray();
        for(int i=0;i<lstBook.size();i++){
            JSONObject bkResult = new JSONObject();
            BookReq bookReq = lstBook.get(i);
            bkResult.put("bookid",bookReq.bookid);
            bkResult.put("status",bookReq.status);
            bkResult.put("lastReadTime",bookReq.recentTime);
            bkResult.put("paragraphIndex",bookReq.paragraphIndex);
            bkResult.put("elementIndex",bookReq.elementIndex);
            bkResult.put("charIndex",bookReq.charIndex);
            bkResult.put("curPageIndex",bookReq.curPageIndex);
            bkResult.put("totalPageCount",bookReq.totalPageCount);
            arrJson.put(bkResult);
        }

        JSONObject joSonParam = new JSONObject();
        joSonParam.put("userid", userId);
        // parseSyncBookShelfMsg saves the anchor from each sync reply through
        // configDao.updateanchor.
        joSonParam.put("anchor",anchor);
        joSonParam.put("client_books",arrJson);

        JSONObject jsonOb = requestBody(joSonParam,"sync_book_shelf","100010",""+LeReaderData.rKey,LeReaderData.getInstance().user.getSid());
        sendHttpPostMsg( LeReaderData.getInstance().AppRootUrl + "api/lereader/p1/index", null, jsonOb.toString(), SyncShelfBook);
    }

    /**
     * Always returns sr with non-null results and booklist lists; both are empty on a system error
     * or a missing presp.pdata. A JSONException midway returns whatever was parsed up to that
     * point.
     */
    public ShelfResp parseSyncBookShelfMsg(Message msg){
        ShelfResp sr = new ShelfResp();
        List<BookReq> resultList = new ArrayList<BookReq>();
        List<LeBook> bookList = new ArrayList<LeBook>();
        sr.results = resultList;
        sr.booklist = bookList;
        LoginResp mesgs = new LoginResp();
        try {
            JSONObject joResp = new JSONObject((String)msg.obj);
            if(hasSystemError(joResp, mesgs))
                return sr;
            if(joResp.has("presp")){
                JSONObject joPresp = joResp.getJSONObject("presp");
                if(joPresp.has("pdata")){
                    JSONObject joPdata = joPresp.getJSONObject("pdata");
                    if(joPdata != null){
                        if(joPdata.has("anchor")){
                            sr.anchor = joPdata.getString("anchor");
                            // The anchor is persisted as soon as it is read, before results and
                            // booklist, so it is saved even if later parsing fails.
                            LeReaderData.getInstance().shelfData.configDao.updateanchor(sr.anchor);
                        }
                        if(joPdata.has("userid"))
                        {
                            sr.userid = joPdata.getInt("userid");
                        }

                        if(joPdata.has("results")){
                            JSONArray jsonArr2 = joPdata.getJSONArray("results");
                            for(int j=0;j<jsonArr2.length();j++)
                            {
                                JSONObject joRes = (JSONObject)jsonArr2.opt(j);
                                BookReq rs = new BookReq();
                                // bookid and result are read without has checks. An entry missing
                                // either throws, which stops parsing of the remaining results and
                                // the whole booklist.
                                rs.bookid = joRes.getInt("bookid");
                                rs.status = joRes.getInt("result");
                                resultList.add(rs);
                            }
                        }
                        if(joPdata.has("booklist")){
                            JSONArray jsonArr2 = joPdata.getJSONArray("booklist");
                            for(int j=0;j<jsonArr2.length();j++)
                            {
                                JSONObject joRes = (JSONObject)jsonArr2.opt(j);
                                LeBook book = new LeBook();
                                if(joRes.has("author")){
                                    book.author = joRes.getString("author") ;
                                }
                                if(joRes.has("bookPath")){
                                    book.path = joRes.getString("bookPath");
                                }
                                if(joRes.has("thumbnail")){
                                    book.thumbnail = joRes.getString("thumbnail");
                                }
                                if(joRes.has("imagePath")){
                                    book.imagePath = joRes.getString("imagePath");
                                }
                                if(joRes.has("price")){
                                    book.price = joRes.getInt("price");
                                }
                                if(joRes.has("name")){
                                    book.name = joRes.getString("name");
                                }
                                if(joRes.has("lastReadTime")){
                                    // lastReadTime lives in the shared singleton and is
                                    // overwritten for every book. After the loop it holds the last
                                    // book's value, or null if that book had none.
                                    LeReaderData.getInstance().lastReadTime = joRes.getString("lastReadTime");
                                } else {
                                    LeReaderData.getInstance().lastReadTime = null;
                                }
                                if(LeReaderData.getInstance().lastReadTime!=null) {
                                    try {
                                        // The text is parsed with the pattern yyyyMMddHHmmss,
                                        // fourteen digits running from year down to second. A
                                        // ParseException only leaves this book's recent time
                                        // unset, and the loop continues.
                                        long dataLong = Helper.stringToLong(LeReaderData.getInstance().lastReadTime, "yyyyMMddHHmmss");
                                        book.setRecentTime(dataLong);
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                }

                                if(joRes.has("typeId")){
                                    book.typeId = joRes.getInt("typeId");
                                }
                                if(joRes.has("bookId")){
                                    book.bookId = joRes.getInt("bookId");
                                }
                                if(joRes.has("paragraphIndex")){
                                    book.paragraphIndex = joRes.getInt("paragraphIndex");
                                }
                                if(joRes.has("elementIndex")){
                                    book.elementIndex = joRes.getInt("elementIndex");
                                }
                                if(joRes.has("charIndex")){
                                    book.charIndex = joRes.getInt("charIndex");
                                }
                                if(joRes.has("curPageIndex")){
                                    book.curPageIndex = joRes.getInt("curPageIndex");
                                }
                                if(joRes.has("totalPageCount")){
                                    book.totalPageCount = joRes.getInt("totalPageCount");
                                }
                                bookList.add(book);
                            }
                            return sr;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sr;
    }


    /**
     * userid is turned into a string by concatenation with an empty string. The other fields are
     * sent as the getters return them, and the session id comes from RSID.
     */
    public void sendFeedBackMsg(LeFeedBack feedback) throws JSONException, IOException {

        JSONObject json = new JSONObject();
        json.put("userid",""+feedback.getUserId());
        json.put("name",feedback.getName());
        json.put("mobile",feedback.getMobile());
        json.put("qq",feedback.getQq());
        json.put("email",feedback.getEmail());
        json.put("content",feedback.getContent());
        JSONObject jsonOb = requestBody(json,"feedback","100009",""+LeReaderData.rKey,LeReaderData.getInstance().RSID);
        sendHttpPostMsg(LeReaderData.getInstance().AppRootUrl + "api/lereader/p1/index" ,null,jsonOb.toString(),GETFEEDBACK);

    }

    /**
     * Third-party login with rname login_verify and the same rpid as sendLoginMsg. It is posted
     * with code 0, which none of the constants in this class holds, and sends no session id.
     */
    public void sendQQLoginMsg(String qq_uid,String qq_token,String nickname) throws JSONException, IOException {

        JSONObject json = new JSONObject();
        json.put("third_type","qq");
        json.put("uid",qq_uid);
        json.put("nickname",nickname);
        json.put("token",qq_token);


        JSONObject jsonOb = requestBody(json,"login_verify","100003",""+LeReaderData.rKey,null);
        sendHttpPostMsg(LeReaderData.getInstance().AppRootUrl + "api/lereader/p1/index" ,null,jsonOb.toString(),0);


    }
    /**
     * Builds the envelope shared by every request. It takes the protocol version, client version
     * and channel from LeReaderData, adds the given session id, nests the parameters under
     * rparams, and adds the request name and id.
     */
    public JSONObject requestBody(JSONObject  joParam,String rName,String rPid,String rKey,String rSid) throws  JSONException{
        JSONObject jsonOb= new JSONObject();
        jsonOb.put("rpver",LeReaderData.rpver);
        jsonOb.put("rcver",LeReaderData.rcver);
        // org.json's put with a null value removes the key, so requests passing a null rSid carry
        // no rsid at all.
        jsonOb.put("rsid",rSid);
        jsonOb.put("rchannel", LeReaderData.rchannel);
        jsonOb.put("rparams",joParam);
        jsonOb.put("rname",rName);
        jsonOb.put("rpid",rPid);
        return jsonOb;
    }

    /**
     * Password reset by verification code: the new password is hashed, the code is sent as given,
     * and no session id is included.
     */
    public void sendFindPwdMsg(LeUser user,String checkcode) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("mobile", user.getMobile());
        json.put("password", Helper.Md5(user.getPassword()));
        json.put("verifycode", checkcode);

        JSONObject jsonOb = requestBody(json, "reset_password", "100008", "" + LeReaderData.rKey, null);
        sendHttpPostMsg(LeReaderData.getInstance().AppRootUrl + "api/lereader/p1/index", null, jsonOb.toString(), FINDPWD);

    }

    /**
     * Both old and new passwords are hashed with Helper.Md5, the same way as at login. userid
     * comes from LeReaderData's user and the session id from RSID.
     */
    public void sendResetPwdMsg(String new_pwd,String old_pwd) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("old_password", Helper.Md5(old_pwd));
        json.put("new_password", Helper.Md5(new_pwd));
        json.put("userid",LeReaderData.getInstance().user.getUserid());

        JSONObject jsonOb = requestBody(json, "edit_password", "100005", "" + LeReaderData.rKey, LeReaderData.getInstance().RSID);
        sendHttpPostMsg(LeReaderData.getInstance().AppRootUrl + "api/lereader/p1/index", null, jsonOb.toString(), RESETPWD);

    }
    /**
     * Sends only the profile fields that are non-empty, treating gender 0 as unset; userid is
     * always sent. Example: nickname "Bo", gender 2 and everything else empty give parameters
     * nickname, gender and userid. Each string getter must return non-null, since equals is called
     * on its result. Shares rpid 100005 with sendResetPwdMsg and differs by rname.
     */
    public void sendResetInfoMsg(LeUser user) throws JSONException, UnsupportedEncodingException {
        JSONObject json = new JSONObject();
        if(!user.getNickname().equals(""))
             json.put("nickname", user.getNickname());
        if(!user.getName().equals(""))
             json.put("name",user.getName());
        if(!(user.getGender()==0))
            json.put("gender",user.getGender());
        if(!user.getEmail().equals(""))
            json.put("email",user.getEmail());
        if(!user.getMobile().equals(""))
        json.put("mobile",user.getMobile());
        json.put("userid",LeReaderData.getInstance().user.getUserid());

        JSONObject jsonOb = requestBody(json, "user_update", "100005", "" + LeReaderData.rKey, LeReaderData.getInstance().RSID);
        sendHttpPostMsg(LeReaderData.getInstance().AppRootUrl + "api/lereader/p1/index", null, jsonOb.toString(), RESETNICKNAME);

    }


    /**
     * Skips hasSystemError and reads only presp's perrcode and perrmsg, so pret and any perror
     * object are ignored. perrcode stays -1 when presp or the key is absent.
     */
    public LoginResp parseResetResp(Message msg){
        LoginResp mesgs = new LoginResp();
        try {
            JSONObject joResp = new JSONObject((String)msg.obj);
            if(joResp!=null&&joResp.has("presp")){
                JSONObject joResp1= joResp.getJSONObject("presp");
                if(joResp1.has("perrcode")){
                    mesgs.perrcode = joResp1.getInt("perrcode");
                }
                if(joResp1.has("perrmsg")){
                    mesgs.perrmsg = joResp1.getString("perrmsg");
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mesgs;
    }

    /**
     * Works like parseResetResp but reads only perrcode, so perrmsg always stays empty in the
     * result.
     */
    public LoginResp parseCheckcodeResp(Message msg){
        LoginResp mesgs = new LoginResp();
        try {
            JSONObject joResp = new JSONObject((String)msg.obj);
            if(joResp!=null&&joResp.has("presp")){
                JSONObject joResp1= joResp.getJSONObject("presp");
                if(joResp1.has("perrcode")){
                    mesgs.perrcode = joResp1.getInt("perrcode");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mesgs;
    }

    /**
     * Sends empty parameters and no session id.
     */
    public void sendGetRecommendBook() throws JSONException {
        JSONObject joParam =new JSONObject();
        JSONObject jsonOb = requestBody(joParam,"recommend_book","10001",""+LeReaderData.rKey,null);
        sendHttpPostMsg( LeReaderData.getInstance().AppRootUrl + "api/lereader/p1/index", null, jsonOb.toString(), SENDGETRECOMMEND);

    }
    /**
     * Follows the same presp.pdata.booklist path as parseGetBookList but copies only the name,
     * leaving every other LeBook field at its default.
     */
    public List<LeBook> parseRecommendBook(Message msg){
        List<LeBook> lstbook = new ArrayList<LeBook>();
        LoginResp mesgs = new LoginResp();
        try{
            JSONObject joResp = new JSONObject((String)msg.obj);
            if(hasSystemError(joResp, mesgs))
                return lstbook;
            if(joResp.has("presp")) {
                JSONObject joResp2 = joResp.getJSONObject("presp");
                if(joResp2.has("pdata")){
                    JSONObject joResp3 =joResp2.getJSONObject("pdata");
                    if(joResp3.has("booklist")){
                        JSONArray joArr=joResp3.getJSONArray("booklist");
                        for(int j=0;j<joArr.length();j++){
                            JSONObject joRes =joArr.getJSONObject(j);
                            LeBook book = new LeBook();
                            if(joRes.has("name")){
                                book.name = joRes.getString("name");
                            }

                            lstbook.add(book);
                        }
                        return lstbook;
                    }
                }
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }

        return lstbook;
    }

}
