/*
 * Builds request URLs for a ringtone service by joining a server or storage base with
 * String.format patterns held in public static fields. One shared instance holds the server bases,
 * the storage bases and langCountry. newInstance creates it, or getInstance builds it lazily from
 * preferences. Each inner builder calls getInstance() inside url(), so it reads whichever instance
 * is current at that moment, not the one that created it. Most URLs end with langCountry,
 * ANDROID_ID and a token, so every pattern must have format slots for the arguments its url()
 * passes.
 */
package com.brinerex.sms_free.request;

import android.text.TextUtils;

import com.brinerex.sms_free.MainApplication;
import com.brinerex.sms_free.RingPreferences;
import com.brinerex.sms_free.Utils;
import com.brinerex.sms_free.model.CommonInfo;
import com.brinerex.sms_free.model.ModelRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class URLBuilder implements Serializable{
	private static final long serialVersionUID = 1L;
    /**
     * All these bases and patterns start empty. Each url() passes its arguments to String.format
     * on one of them, so a pattern's %s slots must match the number and order of arguments used
     * there.
     */
    public static String DEFAULT_SERVER = "";
    public static String DEFAULT_SERVER_NTF = "";
    public static String DEFAULT_STORAGE = "";
    public static String STORAGE_CONF1 = "";
    public static String STORAGE_CONF2 = "";
    public static String STORAGE_FAILED = "";
    public static String SERVER_FAILED = "";
    public static String pattern = "";
    public static String urlServerInfo = "";
    public static String urlServerInfo2 = "";
    public static String urlDefaultInfo = "";
    public static String downloadPattern = "";
    public static String requestRingtone = "";
    public static String keywordPattern = "";
    public static String topnewPattern = "";
    public static String topdownPattern = "";
    public static String moreAppPattern = "";
    public static String originStoragePattern = "";
    public static String clickadvertis = "";
    public static String notifyPattern = "";
    public static String feedbackPattern = "";
    public static String urlCountry = "";
    
    /**
     * server prefixes almost every generated URL; serverNtf is used only by NotifyURL.
     */
    private String server;
    private String storage;
    private String storageOrigin = "";
    private String storageNCVN = "";
    private String folderSupport = "";
    /**
     * Stays en_OT until the constructor joins lang and country with an underscore, so en and US
     * give en_US. GetOriginStorageManager looks for ot in this value to decide whether to replace
     * it.
     */
    private String langCountry = "en_OT";
    /**
     * Written by getStorage as a side effect. It reads ByOrigin when one of the override bases is
     * returned and ByNormal when the plain storage base is used.
     */
    private String storageStatus = "";
    private String serverNtf;
    
    /**
     * Filled only by setFolderSupport and read by isSupportPath.
     */
    private List<String> folderSupports = new ArrayList<String>();
    
    /**
     * volatile so the double-checked lock in getInstance never sees a half-built instance.
     */
    private static volatile URLBuilder instance;

    /**
     * Makes the storage base contain /ringstorage/. A base that already has the segment is kept. A
     * coordinator base gets the country before it, so base S and country US give SUS/ringstorage/.
     * Any other base just gets the segment appended. info.getStorage() must not be null.
     */
    private URLBuilder(CommonInfo info, String lang, String country) {
        this.server = info.getServer();
        this.serverNtf = info.getServerNtf();
        langCountry = lang + "_" + country;

        String strStorage = info.getStorage();
        if (strStorage.indexOf("/ringstorage/") < 0) {
            if (info.isCoordinator()) {
                this.storage = strStorage + country + "/ringstorage/";
            } else
                this.storage = strStorage + "/ringstorage/";
        } else
            this.storage = strStorage;
    }

    /**
     * Replaces the shared instance without locking. Builders created earlier will use this new
     * instance the next time their url() runs.
     */
    public static URLBuilder newInstance(CommonInfo common, String lang, String country) {
        instance = new URLBuilder(common, lang, country);
        return instance;
    }

    /**
     * The second null test inside the lock stops two threads from both building an instance from
     * preferences.
     */
    public static URLBuilder getInstance() {
        if (instance == null) {
            synchronized (URLBuilder.class) {
                if (instance == null)
                    initURLBuilder();
            }
        }
        return instance;
    }

    /**
     * Takes the language from the device locale and the country from stored preferences.
     */
    private static void initURLBuilder() {
        RingPreferences pref = RingPreferences.getInstance();
        CommonInfo commoninfo = CommonInfo.newCommonInfo(pref);
        String codeLang = Locale.getDefault().getLanguage();
        String country = pref.getCountry();
        newInstance(commoninfo, codeLang, country);
    }

    public Search search() {
        return new Search();
    }
    
    public Suggestion suggestion() {
        return new Suggestion();
    }

    public Download download() {
        return new Download();
    }
    
    public NotifyLoader notifies(){
    	return new NotifyLoader();
    }


    /**
     * With an empty path, the marker test fails and isSupportPath matches only an empty folder
     * entry. So storageOrigin is normally returned only when no folder filter is set.
     */
    public String getStorage() {
        return getStorage("");
    }

    public URLBuilder setStorageOrigin(String storage) {
        this.storageOrigin = storage;
        return this;
    }
    public URLBuilder setStorageNCVN(String storageNCVN) {
        this.storageNCVN = storageNCVN;
        return this;
    }
    
    /**
     * A comma list such as a,b becomes [a, b]. An empty value clears folderSupport but leaves the
     * old list in place; isSupportPath tests folderSupport first, so that list is not consulted.
     */
    public void setFolderSupport(String folder){
    	this.folderSupport = folder;
    	if(!TextUtils.isEmpty(folder))
    		folderSupports = Arrays.asList(folder.split(","));
    }
    
    /**
     * With no filter, every path is supported. Otherwise a path matches when it contains any
     * listed entry as a substring anywhere, not only as a whole folder name.
     */
    private boolean isSupportPath(String path){
    	if(TextUtils.isEmpty(folderSupport))
    		return true;
    	for (String temp : folderSupports) {
    		if(path.contains(temp))
    			return true;
		}
    	return false;
    }
    /**
     * Chooses the base for a download path in priority order. storageNCVN is used when the path
     * contains the fixed marker and that base is set. Next comes storageOrigin, when it is set and
     * the path passes the folder filter. Otherwise the plain storage base is returned.
     */
    public  String getStorage(String path){
    	storageStatus = "ByOrigin";
    	if(path.contains("nhacchuongvn") && !TextUtils.isEmpty(storageNCVN))
    		return storageNCVN;
    	else if(!TextUtils.isEmpty(storageOrigin) && isSupportPath(path)){
    		return storageOrigin;
    	}
    	storageStatus = "ByNormal";
    	return storage;
    }
    
    public String getLangCountry(){
    	return langCountry;
    }
    public URLBuilder setLangCountry(String lang){
    	langCountry = lang;
    	return this;
    }
    public String getStorageStatus(){
    	return storageStatus;
    }
    
    
    @Override
    public String toString() {
    	// Serialises the whole builder with Gson. If that throws, it falls back to a hand-built
    	// summary of server, storage, langCountry and ANDROID_ID.
    	try {
    		return  new Gson().toJson(this , new TypeToken<URLBuilder>(){}.getType());
		} catch (Exception e) {
	    	StringBuilder sbf = new StringBuilder("{");
	    	sbf.append("\n domain:").append(server)
	    			.append(",").append("\n storage: ")
	    			.append(storage).append(",").append("\n langCountry: ").append(langCountry)
	    			.append(",").append("\n ANDROID_ID: ").append(MainApplication.ANDROID_ID)
	    			.append("\n}");
	    	return sbf.toString();
		}
    	
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }
    
    public RequestUrl getRequestUrl(ModelRequest mModelRequest){
    	return new RequestUrl(mModelRequest);
    }

    /**
     * The four builders below differ only in their pattern, which receives langCountry, ANDROID_ID
     * and the token in that order.
     */
    public MakeURL keywords() {
        return new SimpleMakeURL(keywordPattern);
    }

    public MakeURL topnew() {
        return new SimpleMakeURL(topnewPattern);
    }

    public MakeURL topdown() {
        return new SimpleMakeURL(topdownPattern);
    }

    public MakeURL moreApps() {
        return new SimpleMakeURL(moreAppPattern);
    }
    /**
     * This anonymous subclass passes the id before the usual three arguments, so the clickadvertis
     * pattern needs four slots.
     */
    public MakeURL clickAdvertis(final String id) {
        return new SimpleMakeURL(clickadvertis){
        	public String url() {
        		URLBuilder url = getInstance();
        		return url.server + String.format(urlPattern, id ,url.langCountry, MainApplication.ANDROID_ID, Utils.getToken(null));
        	}
		};
    }
    
    /**
     * Unlike the other builders, this URL gets no server prefix, and its pattern receives only
     * langCountry.
     */
    public String originStorage(){
    	return new OriginStorageURL().url();
    }
    
    public MakeURL feedback(String text){
    	return new FeedbackURL(text);
    }
    
    public class FeedbackURL extends MakeURL{
    	private String content = "";
    	public FeedbackURL(String content) {
			this.content = content;
		}
		@Override
    	public String url() {
    		final URLBuilder url = getInstance();
    		// The content text is inserted exactly as given, as the first of four format
    		// arguments.
    		return url.server + String.format(feedbackPattern, content, url.langCountry , MainApplication.ANDROID_ID, Utils.getToken(null));
    	}
    }
    
    private class OriginStorageURL extends MakeURL{
    	  @Override
        public String url() {
    		final URLBuilder url = getInstance();
    		return String.format(originStoragePattern,url.langCountry);
        }
    }
    
    private class SimpleMakeURL extends MakeURL {
    	public String urlPattern;
    	public SimpleMakeURL(String patern) {
    		this.urlPattern = patern;
		}
        @Override
        public String url() {
            URLBuilder url = getInstance();
            return url.server + String.format(urlPattern,url.langCountry ,  MainApplication.ANDROID_ID, Utils.getToken(null));
        }
    }


    
    public class Download extends URLFactory<DownloadURL> {
        
        @Override
        public DownloadURL with(String path) {
            return new DownloadURL(path);
        }
        
        /**
         * Uses the no-path constructor, so url() skips the storage branch and builds a server
         * callback from the download id.
         */
        public DownloadURL callbackWith(String downId){
        	return new DownloadURL().downId(downId);
        }
    }

    /**
     * Fluent wrapper around a single NotifyURL. end() returns that same object, so later calls on
     * the loader still change it.
     */
    public class NotifyLoader{
    	NotifyURL notifyURL = null;
    	public NotifyLoader() {
    		notifyURL = new NotifyURL();
		}
    	public NotifyLoader from(String from){
    		notifyURL.setFrom(from);
    		return this;
    	}
    	
    	public NotifyLoader to(String to){
    		notifyURL.setTo(to);
    		return this;
    	}
    	
    	public NotifyLoader sent(String id){
    		notifyURL.setSent(id);
    		return this;
    	}
    	
    	public NotifyLoader type(String type){
    		notifyURL.setType(type);
    		return this;
    	}
    	
    	public NotifyURL end(){
    		return notifyURL;
    	}
    	
    }
    
    /**
     * Formats against serverNtf rather than server. type defaults to none; from, to and sentId
     * stay null until set, and String.format writes a null as the text null.
     */
    public class NotifyURL extends MakeURL{
    	private String from;
    	private String to;
    	private String type = "none";
    	private String sentId;

    	 
		@Override
		public String url() {
	    	URLBuilder url = getInstance();
			return url.serverNtf + String.format(notifyPattern, url.langCountry, from, to, type,sentId,  MainApplication.ANDROID_ID, Utils.getToken(null));
		}
    	
    	public void setFrom(String from) {
			this.from = from;
		}
    	
    	public void setTo(String to) {
			this.to = to;
		}
    	
    	public void setType(String type) {
			this.type = type;
		}
    	
    	/**
    	 * An empty id is sent as 0. A null id throws a NullPointerException when isEmpty() is
    	 * called.
    	 */
    	public void setSent(String id) {
    		if(id.isEmpty())
    			id ="0";
			this.sentId = id;
		}    
    }

    
    public class DownloadURL extends MakeURL{
    	private String path = "";
    	private String downId = null;
    	public DownloadURL() {
    		path = null;
		}
    	public DownloadURL(String path) {
    		this.path = path;
		}
    	public DownloadURL downId(String downId){
    		this.downId = downId;
    		return this;
    	}
    	
    	/**
    	 * A non-empty path takes priority and is appended to the base chosen by getStorage.
    	 * Without one, a non-empty downId builds a server callback. With neither, the result is
    	 * null, so callers must check it.
    	 */
    	@Override
    	public String url() {
    		if(path != null && !path.isEmpty())
    			return getInstance().getStorage(path) + path;
    		else if(downId != null && !downId.isEmpty()){
	    		URLBuilder localURL = getInstance();
	    		return localURL.server + String.format(downloadPattern, downId, localURL.langCountry, MainApplication.ANDROID_ID, Utils.getToken(null));
	    	}
			return null;
    	}
    }

    public class Search extends URLFactory<SearchURL> {
        
        @Override
        public SearchURL with(String query) {
            return new SearchURL(query);
        }
    }
    
    public class Suggestion extends URLFactory<SuggestionURL> {
        
        @Override
        public SuggestionURL with(String query) {
            return new SuggestionURL(query);
        }
    }
    
    public class RequestUrl extends MakeURL {
    	private ModelRequest mModelRequest;
    	
    	public RequestUrl(ModelRequest mModelRequest){
			this.mModelRequest = mModelRequest;
		}
        @Override
        public String url() {
            final URLBuilder url = getInstance();
            return url.getServer() + String.format(requestRingtone, 
            		mModelRequest.getRequestType(), mModelRequest.getTitle(), mModelRequest.getSinger(), mModelRequest.getEmail(), url.langCountry, MainApplication.ANDROID_ID, Utils.getToken(null));
        }
    }

    public class SearchURL extends MakeURL {
        private static final String TYPE_SEARCH = "ringtones";
        private int page = 1;
        private String keyWord = "";
		public SearchURL(String keyWord) {
			this.keyWord = keyWord;
		}

		public SearchURL page(int page){
			this.page = page;
			return this;
		}
		@Override
		public String url() {
			// 20 results per page
			int offset = 20 * (page - 1);
			final URLBuilder url = getInstance();
			// The pattern is shared with SuggestionURL. Its argument order is type, keyword,
			// langCountry, offset, count, ANDROID_ID, token.
			return url.server + String.format(pattern, TYPE_SEARCH, keyWord, url.langCountry, String.valueOf(offset),
					String.valueOf(20) , MainApplication.ANDROID_ID, Utils.getToken(null));
		}

    }

    public class SuggestionURL extends MakeURL {
        private int size = 1;
        private String keyWord = "";
        private static final String TYPE_SUGGESTION = "suggestion";
		public SuggestionURL(String keyWord) {
			this.keyWord = keyWord;
		}
		public SuggestionURL size(int size){
			this.size = size;
			return this;
		}
		@Override
		public String url() {
			final URLBuilder url = getInstance();
			// Suggestions always start at offset 0 and ask for size items, which defaults to 1.
			return url.server + String.format(pattern, TYPE_SUGGESTION, keyWord, url.langCountry, "0",
					String.valueOf(size) , MainApplication.ANDROID_ID, Utils.getToken(null));
		}

    }

    /**
     * Common entry point for Search, Suggestion and Download: with(arg) turns one string into a
     * concrete builder.
     */
    public abstract class URLFactory<K extends MakeURL> {
        public abstract K with(String arg);
    }
}
