/*
 * Bridges a uni-app JS page to a VelrotorAlbumView. Creating the host view asks for photo
 * permissions, and the view's list is only built after the grant. JS calls that need the list
 * either go straight to the view or, before the grant, leave their data in fields (nameCallback,
 * mType) for the grant listener to replay. The event callback set from JS also receives the
 * refusal notice. Several calls check CheckUtil.enable first: those taking a callback answer -1
 * with CheckUtil.msg, and the others return silently.
 */
package com.velrotor.album.component;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.velrotor.album.take.util.PermissionUtil;
import com.velrotor.album.util.CallbackUtil;
import com.velrotor.album.util.CheckUtil;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

/**
 * Exposes VelrotorAlbumView to JS. hadRequest is 0 until the permissions are granted and becomes 1
 * once the view's list is set up; calls that touch the list check it first.
 */
public class VelrotorAlbumComponent extends UniComponent<VelrotorAlbumView> {
	/**
	 * Holds whatever setEventCallback last stored; the host view's permission listener sends its
	 * "noAuthority" notice here.
	 */
	private UniJSCallback mTakeCallback = null;
	/**
	 * Kept so the grant listener can answer a getAlbumTypeNames call that arrived before
	 * permissions were granted.
	 */
	private UniJSCallback nameCallback = null;
	private int hadRequest;
	/**
	 * Last album type received from JS, kept so it can still be applied once the list exists.
	 */
	private int mType;
	public VelrotorAlbumComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
		super(instance, parent, basicComponentData);
	}

	@Override
	public VelrotorAlbumView initComponentHostView(final Context context) {
		VelrotorAlbumView view = new VelrotorAlbumView(context);
		view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		Activity activity  = (Activity)mUniSDKInstance.getContext();
		PermissionUtil.getInstance().requestPhotoPermissions(activity, new PermissionUtil.OnPermissionListener() {
			@Override
			public void onCompleted(boolean isAllPermission, String permission) {
				if (!isAllPermission) {
					CallbackUtil.onKeepAliveCallback("noAuthority", null, mTakeCallback);
				} else {
					// Replays the queued name request and the stored type before the list is
					// built.
					if(hadRequest == 2){
						view.getAlbumTypeNames(nameCallback);
						view.setAlbumType(mType);
					}
					// The list is built only here, after the grant. Setting hadRequest to 1
					// afterwards lets later albumType and getAlbumTypeNames calls go straight to
					// the view.
					view.setupRecyclerView();
					hadRequest = 1;
				}
			}
		});
		return view;
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Forwarding lets PermissionUtil finish the pending request and fire its listener.
		// albumType is then rerun so that a type set earlier reaches the view if the list is ready
		// by then.
		PermissionUtil.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
		albumType(mType);
	}

	@UniJSMethod
	public void checkPermission(UniJSCallback jsCallback) {
		Activity context = (Activity)mUniSDKInstance.getContext();
		// Only reports the permission state to JS. Unlike the request in initComponentHostView, it
		// never builds the list.
		PermissionUtil.getInstance().requestPhotoPermissions(context, new PermissionUtil.OnPermissionListener() {
			@Override
			public void onCompleted(boolean isAllPermission, String permission) {
				if (!isAllPermission) {
					CallbackUtil.onKeepAliveCallback("noAuthority", null, jsCallback);
				}else{
					CallbackUtil.onKeepAliveCallback("success", isAllPermission, jsCallback);
				}
			}
		});
	}






	@UniJSMethod
	public void getAlbumTypeNames(UniJSCallback callback) {
		if (!CheckUtil.enable) {
			CallbackUtil.onCallback(-1, CheckUtil.msg, callback);
			return;
		}

		// Before the grant the callback is stored and marked pending (2); the grant answers it.
		if(hadRequest == 1){
			 getHostView().getAlbumTypeNames(callback);
		} else {
			hadRequest = 2;
		}
		// Stored on both paths, but only the grant listener reads it, and only while hadRequest is
		// 2.
		nameCallback = callback;
	}

	@UniJSMethod
	public void setEventCallback(UniJSCallback callback) {
		if (!CheckUtil.enable) {
			CallbackUtil.onCallback(-1, CheckUtil.msg, callback);
			return;
		}
		mTakeCallback = callback;
		getHostView().setEventCallback(callback);
	}

	@UniJSMethod
	public void setCustomButtons(JSONArray array) {
		getHostView().setCustomButtons(array);
	}
	@UniJSMethod
	public void albumType(final int type) {
		// Stored even before the grant so the type is not lost; it is applied to the view only
		// once hadRequest is 1.
		mType = type;
		if(hadRequest == 1){
			getHostView().setAlbumType(mType);
		}
	}

	@UniJSMethod
	public void setSpanCount(final int spanCount) {
		getHostView().setColumnCount(spanCount);
	}

	@UniJSMethod
	public void setMaxCount(final int maxCount) {
		getHostView().setMaxImageCount(maxCount);
	}

	@UniJSMethod
	public void setMaxVideoCount(final int maxCount) {
		getHostView().setMaxVideoCount(maxCount);
	}

	@UniJSMethod
	public void loadAlbum(String name) {
		// Unlike the gated calls that take a callback, this one and changeListEditImage give JS no
		// answer when disabled.
		if (!CheckUtil.enable) {
			return;
		}
		getHostView().loadAlbum(name);
	}

	@UniJSMethod
	public void getCheckedImagePaths(UniJSCallback callback) {
		if (!CheckUtil.enable) {
			CallbackUtil.onCallback(-1, CheckUtil.msg, callback);
			return;
		}

		getHostView().getCheckedImagePaths(callback);
	}

	@UniJSMethod
	public void clearCheckedImages() {
		getHostView().clearCheckedImages();
	}

	@UniJSMethod
	public void changeListEditImage(JSONObject item) {
		if (!CheckUtil.enable) {
			return;
		}
		getHostView().changeListEditImage(item);
	}

}
