/*
 * Holds the managed-department list and one OrganizationLoader per department for the organization
 * screens, and releases them when neither screen is active. init marks the list screen active,
 * creates an executor, decodes shared bitmaps, sets running and starts InitAsyncTask. That task
 * combines a local database read with a network refresh, in an order chosen by a stored
 * initialized flag. The running flag is checked before each loading step, so destroy can stop a
 * load midway. managerDept and deptDetail are guarded by their own monitors, and the getters hand
 * out copies. Both activity setters call destroy, which tears everything down only when both flags
 * are false.
 */
package com.huawei.it.w3m.im.contact.organization;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.commom.task.DBAsyncTask;
import com.huawei.it.w3m.im.commom.util.SharedPreferencesUtils;
import com.huawei.it.w3m.im.commom.util.Utils;
import com.huawei.it.w3m.im.contact.entity.DeptOfManagementEntity;
import com.huawei.it.w3m.im.contact.organization.db.DeptOfManagementDBHelper;
import com.huawei.w3.mobile.core.http.MPHttpManager;
import com.huawei.w3.mobile.core.http.response.MPHttpResult;
import com.huawei.w3.mobile.core.utility.LogTools;
import com.huawei.w3.mobile.core.utility.MDMUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class OrganizationInitializer {

    /**
     * The findAll read in loadFromLocal is done while holding this monitor.
     */
    public static final Object LOCK = new Object();

    /**
     * These bitmaps are decoded in init, then recycled and set to null in destroy, so callers can
     * see null after a teardown.
     */
    public Bitmap behindEmployeesBitmap;
    public Bitmap behindSubDeptBitmap;
    public Bitmap defaultImage;

    public ExecutorService executor;
    public List<String>loadedDept = new ArrayList<>();
    private final List<DeptOfManagementEntity> managerDept = new ArrayList<>();
	private final Map<String, OrganizationLoader> deptDetail = new HashMap<>();
	/**
	 * Set in init and cleared in destroy; each load step checks it and stops once it is false.
	 */
	private final AtomicBoolean running = new AtomicBoolean(false);
    private boolean organListActived = false;
    private boolean organDetailActived = false;
    
    private static final OrganizationInitializer instance = new OrganizationInitializer();

    private OrganizationInitializer() {

    }

    public static OrganizationInitializer getInstance() {
        return instance;
    }

    public void init(final Callback callback) {
        // Setting the list flag true before anything else means the destroy inside this setter
        // returns at once and does not free the resources being set up here.
        setOrganListActived(true);
        executor = Executors.newSingleThreadExecutor();
        defaultImage = BitmapFactory.decodeResource(W3mApp.getInstance().getResources(), R.drawable.chat_default_head);
        behindEmployeesBitmap = BitmapFactory.decodeResource(W3mApp.getInstance().getResources(),
                R.drawable.contact_organization_circleview_childcount);
        behindSubDeptBitmap = BitmapFactory.decodeResource(W3mApp.getInstance().getResources(),
                R.drawable.contact_organization_circleview_subdepts);
        running.set(true);
        new InitAsyncTask(callback).execute((Void) null);
        
    }
    
    public interface Callback {
        void finished();
        void failure();
    }
    
    class InitAsyncTask extends DBAsyncTask<Void, Void, Boolean> {
    	private final Callback callback;
    	
    	InitAsyncTask(Callback callback) {
    		this.callback = callback;
    	}
    	
		@Override
		protected Boolean doInBackground(Void aVoid) {
			if (!MDMUtils.initMDM()) {
				return false;
			}
			
			LogTools.d("organization", " OrganizationInitializer init ... ");
			boolean initialized = SharedPreferencesUtils.getInstance().getOrganizationInitialized();
			// With earlier data present, the local data is published first and the network refresh
			// follows. On first run the network is tried first, so the local read comes after it.
			// The initialized flag is saved only when the network step did not report an error.
			if(initialized) {
				loadFromLocal();
				// Triggers onProgressUpdate, so finished is reported once the local load is done,
				// before the refresh in the first branch.
				publishProgress(null);
				loadFromNet();
			} else {
				boolean netError = loadFromNet();
				loadFromLocal();
				publishProgress(null);
				if(!netError) {
					SharedPreferencesUtils.getInstance().setOrganizationInitialized(true);
				}
			}
			
			return true;
		}
		
		@Override
		protected void onProgressUpdate(Void values) {
			LogTools.d("organization", " OrganizationInitializer local data load completed ");
			callback.finished();
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// Success needs no action here, since finished was already reported through the
			// progress update.
			if(!result) {
				callback.failure();
			}
		}
	}

    /**
     * Returns true on error. The do/while(false) lets every failed check break straight to the
     * return. A stopped run, null result, request error or failed conversion all leave error at
     * true. The downloaded list is not kept here; a non-empty one only leads to loadDeptDetail.
     */
    private boolean loadFromNet() {
        boolean error = true;
        do {

            if(!running.get()) {
            	break;
            }
            
        	LogTools.d("organization", " OrganizationInitializer loadFromNet ... ");
            DeptOfManagementRequest deptOfManagementRequest = new DeptOfManagementRequest(null);
        	MPHttpResult httpResult = MPHttpManager.syncRequest(deptOfManagementRequest);
        	if(httpResult == null) {
        		LogTools.d("organization", " OrganizationInitializer loadFromNet and httpresult is null .. ");
    			break;
    		}
        	
    		if (httpResult.getError() != null) {
    			LogTools.d("organization", " OrganizationInitializer loadFromNet and an error occured : " + httpResult.getError().toString());
    			break;
    		}
    		
    		List<DeptOfManagementEntity> data = Utils.convertObjectListByClass((List)httpResult.getEntity(), DeptOfManagementEntity.class);
    		if(data == null) {
    			break;
    		}
    		// The server answered; a user may manage no department.
    		error = false;
    		if(data.isEmpty()) {
    			break;
    		}

            loadDeptDetail();
        } while(false);
        
        return error;
    }
    
    private void loadDeptDetail() {
    	do {
    		if(!running.get()) {
    			break;
    		}
    		// The last update time is sent with the request; the response is not examined here.
    		String update = SharedPreferencesUtils.getInstance().getOrganizationLastUpdateTime();
    		
    		LogTools.d("organization", " OrganizationInitializer loadDeptDetail ... ");
        	
        	DeptDetailRequest deptDetailRequest = new DeptDetailRequest(update);
        	MPHttpManager.syncRequest(deptDetailRequest);
    		LogTools.d("organization", " OrganizationInitializer loadDeptDetail complete ");
    	} while(false);
    }

    private void loadFromLocal() {
    	
    	do {

    		if(!running.get()) {
    			break;
    		}
    		
    		LogTools.d("organization", " OrganizationInitializer loadFromLocal ... ");
            List<DeptOfManagementEntity> list;
            synchronized (LOCK) {
                list = DeptOfManagementDBHelper.getInstance().findAll();
            }
            
            if (null == list || list.isEmpty()) {
            	LogTools.d("organization", " OrganizationInitializer loadFromLocal managerDept is null and load finished ... " );
                break;
            }
            
            LogTools.d("organization", " OrganizationInitializer loadFromLocal loadLocalDeptOfManagement success ");
    		synchronized(managerDept) {
    			// running is checked again under the lock, because destroy may have cleared it
    			// after the first check.
    			if(!running.get()) {
    				break;
    			}
    			managerDept.clear();
    			managerDept.addAll(list);
    			
    			for(DeptOfManagementEntity deptOfManagement : managerDept) {
    				// A loader is built only for entries with a non-empty code and a deptType of
    				// N, in either case.
    				if(deptOfManagement != null 
    						&& !TextUtils.isEmpty(deptOfManagement.deptCode) 
    						&& "N".equalsIgnoreCase(deptOfManagement.deptType)) {
    					
    					LogTools.d("organization", " OrganizationInitializer build OrganizationLoader : " + deptOfManagement.deptCode);
    					OrganizationLoader organ = OrganizationLoader.buildFromLocal(deptOfManagement.deptCode);
    					synchronized(deptDetail) {
    						// If loading was stopped, the loader just built is destroyed rather
    						// than stored, and the loop ends.
    						if(!running.get()) {
    							if(organ != null) {
    								organ.destroy();
    							}
    							break;
    						}
    						deptDetail.put(deptOfManagement.deptCode, organ);
    					}
    				}
    			}
    		}
    	} while(false);

    }
    
    public void setOrganListActived(boolean actived) {
    	this.organListActived = actived;
    	destroy();
    }
    
    public void setOrganConstructActived(boolean actived) {
    	this.organDetailActived = actived;
    	destroy();
    }
    
    /**
     * Returns null, not an empty list, when nothing is loaded. The emptiness check is made outside
     * the lock; the copy is made inside it.
     */
    public List<DeptOfManagementEntity> getManagerDept() {
    	List<DeptOfManagementEntity> data = null;
    	if(managerDept.isEmpty()) {
    		return null;
    	}
    	
    	data = new ArrayList<>();
    	synchronized(managerDept) {
    		data.addAll(managerDept);
    	}
    	
    	return data;
    }
    
    /**
     * Same null-when-empty and copy behavior as getManagerDept; the map values are the live
     * loaders, not copies.
     */
    public Map<String, OrganizationLoader> getDeptDetail() {
    	Map<String, OrganizationLoader> data = null;
    	if(deptDetail.isEmpty()) {
    		return null;
    	}
    	
    	data = new HashMap<>();
    	synchronized(deptDetail) {
    		data.putAll(deptDetail);
    	}
    	
    	return data;
    }
    
    private void destroy() {
    	
    	// Teardown happens only once both screens are inactive.
    	if(organListActived || organDetailActived) {
    		return;
    	}
    	
    	// running is cleared first, so a load in progress stops at its next check before the
    	// collections are cleared.
    	running.set(false);
    	LogTools.p("organization", " organization construct data destroy ");
    	
    	synchronized(deptDetail) {
    		if(!deptDetail.isEmpty()) {
    			for(Map.Entry<String, OrganizationLoader> me : deptDetail.entrySet()) {
    				if(me.getValue() != null) {
    					me.getValue().destroy();
    				}
    			}
    			deptDetail.clear();
    		}
    	}
    	
    	synchronized(managerDept) {
    		managerDept.clear();
    	}
    	
    	if(executor != null && !executor.isShutdown()) {
    		// shutdownNow interrupts running tasks. The field is then nulled, so a later init
    		// creates a fresh executor.
    		executor.shutdownNow();
    		executor = null;
    	}
    	
    	
    	if(defaultImage != null) {
    		defaultImage.recycle();
    		defaultImage = null;
    	}
    	
    	if(behindEmployeesBitmap != null) {
    		behindEmployeesBitmap.recycle();
    		behindEmployeesBitmap = null;
    	}
    	
    	if(behindSubDeptBitmap != null) {
    		behindSubDeptBitmap.recycle();
    		behindSubDeptBitmap = null;
    	}
    }
}
