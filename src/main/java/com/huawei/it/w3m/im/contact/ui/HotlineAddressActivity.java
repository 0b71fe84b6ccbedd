/*
 * A screen for choosing a hotline country and, optionally, one of its cities from a two-level
 * expandable list that is fetched from a server in the background. The selection-code and name
 * fields hold the current choice: the intent seeds them, setTextView changes them on list taps,
 * and initCountryAndCity shows them as a label. A search box swaps the adapter's groups between
 * the full list and a filtered copy. The confirm button saves the choice to shared preferences,
 * and it sets RESULT_OK only when the codes differ from the ones passed in.
 */
package com.huawei.it.w3m.im.contact.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.commom.util.RLUtility;
import com.huawei.it.w3m.im.commom.util.SharedPreferencesUtils;
import com.huawei.it.w3m.im.commom.widget.dialog.IMDialogFactory;
import com.huawei.it.w3m.im.commom.widget.dialog.IW3Dialog;
import com.huawei.it.w3m.im.commom.widget.dialog.IW3ProgressDialog;
import com.huawei.it.w3m.im.contact.entity.LocationEntity;
import com.huawei.it.w3m.im.contact.task.HotlineLocationAdapter;
import com.huawei.it.w3m.im.contact.task.RequestHotlineLoactionTask;
import com.huawei.w3.mobile.core.activity.MPFragmentActivity;
import com.huawei.w3.mobile.core.http.MPHttpManager;
import com.huawei.w3.mobile.core.http.response.MPHttpResult;
import com.huawei.w3.mobile.core.utility.Commons;
import com.huawei.w3.mobile.core.widget.MPImageButton;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 热线所在地
 */
public class HotlineAddressActivity extends MPFragmentActivity {

	/**
	 * Current selection. The name fields stay empty until they are filled by the default, by a
	 * tap, or by lookup after loading. The city fields become null when only a country is chosen.
	 */
	private String CountCode = "";
	private String CityCode = "";
	private String CityNameZh = "";
	private String CountNameZh = "";
	private String CityNameEn = "";
	private String CountNameEn = "";
	/**
	 * Codes as received from the intent. The confirm button compares against them to decide
	 * whether to report RESULT_OK.
	 */
	private String oldCountCode = "";
	private String oldCityCode = "";
	private ExpandableListView location_ListView;
	private Context mContext;
	private ArrayList<LocationEntity> parentList = new ArrayList<LocationEntity>();
	/**
	 * Groups shown while a search key is active. It is cleared and rebuilt on every text change.
	 */
	private ArrayList<LocationEntity> serchList = new ArrayList<LocationEntity>();
	private HotlineLocationAdapter hotlineLocationAdapter;
	/**
	 * True only during the expandGroup(0) call in searchResult, so onGroupExpand does not treat
	 * that expansion as a user choosing the country.
	 */
	private boolean expandingSearchResult = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		// This must run before initCountryAndCity and initListView, because both read the
		// selection fields.
		initSelectCity();
		setContentView(R.layout.w3s_hotline_location_activity);

		initTitleBar();
		initSearchView();
		initCountryAndCity();
		initListView();

		// 读取所有国家和城市数据
		new InitDataTask().execute();
	}

	/**
	 * 初始化所选的地址
	 */
	private void initSelectCity() {
		CountCode = getIntent().getStringExtra("CountryCode");
		CityCode = getIntent().getStringExtra("CityCode");
		oldCountCode = CountCode;
		oldCityCode = CityCode;
		// oldCountCode and oldCityCode are made non-null because the confirm button calls equals
		// on them. CountCode keeps the raw extra here.
		if (oldCountCode == null) {
			oldCountCode = "";
		}
		if (oldCityCode == null) {
			oldCityCode = "";
		}
		// With no country code in the intent, a fixed default country and city are used, and their
		// names are filled in so the label shows at once. Any CityCode from the intent is
		// overwritten here.
		if (TextUtils.isEmpty(CountCode)) {
			CountCode = "10000044";
			CityCode = "30019504";
			CountNameZh = "中国";
			CityNameZh = "深圳";
			CountNameEn = "China";
			CityNameEn = "Shenzhen";
		}
	}

	private void initTitleBar() {
		RelativeLayout mTitleBar = (RelativeLayout) findViewById(R.id.titleBar);

		// left button closes the screen
		MPImageButton mLeftButton = ((MPImageButton) mTitleBar.findViewById(R.id.w3_left_button));
		mLeftButton.setVisibility(View.VISIBLE);
		mLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HotlineAddressActivity.this.finish();
			}
		});

		// right button confirms and saves the selection
		MPImageButton mRightButton = ((MPImageButton) mTitleBar.findViewById(R.id.w3_right_button));
		mRightButton.setBackgroundDrawable(null);
		mRightButton.setVisibility(View.VISIBLE);
		mRightButton.setTextColor(Color.parseColor("#2196f3"));
		mRightButton.setTextSize(14);
		mRightButton.setText(getString(R.string.ok));
		mRightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// If neither code changed, no result is set. The selection is saved either way.
				if (!oldCountCode.equals(CountCode) || !oldCityCode.equals(CityCode)) {
					setResult(Activity.RESULT_OK);
				}
				saveData();
				finish();
			}
		});

		TextView mTitleText = ((TextView) mTitleBar.findViewById(R.id.w3_title));
		mTitleText.setTextColor(Color.parseColor("#3e3c3d"));
		mTitleText.setText(getString(R.string.w3_change_city));
	}

	private void initSearchView() {
		final EditText et_searchView = (EditText) findViewById(R.id.searchcontainer_location);
		et_searchView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// 每次在结果集中查找时，先清空结果集合
				serchList.clear();
				String searchKey = et_searchView.getText().toString().trim();
				// An empty or whitespace-only key puts the adapter back on the full parentList.
				if (TextUtils.isEmpty(searchKey) || searchKey.trim().length() == 0) {
					// 显示所有国家
					hotlineLocationAdapter.setGroup(parentList);
					hotlineLocationAdapter.notifyDataSetChanged();
				} else {
					searchResult(searchKey);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	private void searchResult(String key) {
		// 国家或者城市名称中含有搜索关键字的
		for (LocationEntity country : parentList) {
			// The match uses case-sensitive String.contains on either name. A matching country is
			// added whole, with all of its cities.
			if ((country.nameEn.contains(key) || country.nameZh.contains(key)) && !serchList.contains(country)) {
				serchList.add(country);
			} else {
				List<LocationEntity> children = country.childrenList;
				if (children != null) {
					// Otherwise matching cities go into a new country object, so the entries in
					// parentList are not changed. For example, key "an" on a country whose names
					// lack it, with cities "Xian" and "Paris", yields a copy holding only Xian.
					ArrayList<LocationEntity> hashcity = new ArrayList<LocationEntity>();
					for (LocationEntity child : children) {
						if (child.nameEn.contains(key) || child.nameZh.contains(key)) {
							if (!hashcity.contains(child)) {
								hashcity.add(child);
							}
						}
					}
					if (hashcity.size() > 0) {
						LocationEntity vo = new LocationEntity();
						vo.fatherCode = country.fatherCode;
						vo.ccCode = country.ccCode;
						vo.nameEn = country.nameEn;
						vo.nameZh = country.nameZh;
						vo.time = country.time;
						vo.childrenList = hashcity;
						serchList.add(vo);
					}
				}
			}
		}

		hotlineLocationAdapter.setGroup(serchList);
		hotlineLocationAdapter.notifyDataSetChanged();
		// A count above zero means at least one group is visible. The first group is expanded
		// while the flag is set, so the expand listener does not change the selection.
		if (location_ListView.getCount() > 0) {
			expandingSearchResult = true;
			location_ListView.expandGroup(0);
			expandingSearchResult = false;
		} else {
			Toast.makeText(mContext, R.string.w3s_no_result, Toast.LENGTH_SHORT).show();
		}
	}

	private void initListView() {
		hotlineLocationAdapter = new HotlineLocationAdapter(mContext);
		hotlineLocationAdapter.setGroup(parentList);
		// The adapter receives the current codes here, and setTextView passes it the new ones on
		// every selection.
		hotlineLocationAdapter.setCityCode(CityCode);
		hotlineLocationAdapter.setCountryCode(CountCode);
		location_ListView = (ExpandableListView) findViewById(R.id.location_ListView);
		location_ListView.setAdapter(hotlineLocationAdapter);
		// 监听子节点点击
		location_ListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// A child click selects both the country and the city. Returning true marks the
				// click as handled.
				setTextView(groupPosition, childPosition);
				return true;
			}
		});
		// 监听父节点开启
		location_ListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

			@Override
			public void onGroupExpand(int groupPosition) {
				if (!expandingSearchResult) {
					// When the user expands a group, that country is selected alone and the city
					// is cleared through childPosition -1.
					setTextView(groupPosition, -1);
				}
			}
		});
		// 监听父节点关闭
		location_ListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

			@Override
			public void onGroupCollapse(int groupPosition) {
				// Collapsing a group also selects that country alone.
				setTextView(groupPosition, -1);
			}
		});
	}

	private void setTextView(int groupPosition, int childPosition) {
		// 父节点被点击或者子节点被点击时
		LocationEntity country = (LocationEntity) hotlineLocationAdapter.getGroup(groupPosition);
		CountCode = country.ccCode;
		CountNameZh = country.nameZh;
		CountNameEn = country.nameEn;
		if (childPosition != -1) {
			LocationEntity city = country.childrenList.get(childPosition);
			CityCode = city.ccCode;
			CityNameEn = city.nameEn;
			CityNameZh = city.nameZh;
		} else {
			// Null city fields mean a country-only choice. The label then drops the city, and
			// saveData writes the "code," key form.
			CityCode = null;
			CityNameEn = null;
			CityNameZh = null;
		}

		hotlineLocationAdapter.setCityCode(CityCode);
		hotlineLocationAdapter.setCountryCode(CountCode);
		hotlineLocationAdapter.notifyDataSetChanged();
		initCountryAndCity();
	}

	private void initCountryAndCity() {
		String deteText;
		// A "zh" language picks the Chinese names, and any other value picks the English ones. The
		// city is appended after "-" only when it is non-empty, giving for example
		// "China-Shenzhen", or just "China" when there is no city.
		String lang = RLUtility.getRequestLang(mContext);
		if ("zh".equals(lang)) {
			deteText = CountNameZh;
			if (!TextUtils.isEmpty(CityNameZh)) {
				deteText += "-" + CityNameZh;
			}
		} else {
			deteText = CountNameEn;
			if (!TextUtils.isEmpty(CityNameEn)) {
				deteText += "-" + CityNameEn;
			}
		}
		TextView tv_countryAndCity = (TextView) findViewById(R.id.w3s_hotline_select_city);
		tv_countryAndCity.setText(deteText);
	}

	private class InitDataTask extends AsyncTask<Void, Void, ArrayList<LocationEntity>> {
		private IW3Dialog pdialog = null;

		@Override
		protected void onPreExecute() {
			pdialog = IMDialogFactory.getInstance().createProgressDialog(mContext, IW3ProgressDialog.PROGRESS_STYLE_SPINNER);
			pdialog.show();
		}

		@Override
		protected ArrayList<LocationEntity> doInBackground(Void... params) {
			ArrayList<LocationEntity> list = null;
			RequestHotlineLoactionTask w3sRequestHotlineLoactionTask = new RequestHotlineLoactionTask();
			// This is a synchronous call on the background thread. On an error or an empty body
			// the task returns parentList itself. It returns null when there is no result or
			// parsing gives null.
			MPHttpResult mpHttpResult = MPHttpManager.syncRequest(w3sRequestHotlineLoactionTask);
			if (mpHttpResult != null) {
				if (mpHttpResult.getError() != null) {
					list = parentList;
				} else {
					String data = (String) mpHttpResult.getEntity();
					if (TextUtils.isEmpty(data)) {
						list = parentList;
					} else {
						ArrayList<LocationEntity> locations = LocationEntity.parseJsonObject(data);

						if (locations != null) {
							// parentList is the same list the adapter was given in initListView,
							// so it is filled in onPostExecute on the main thread.
							// This may resolve names for codes that arrived without them. It runs
							// off the main thread, so the label refresh is posted to the main
							// handler.
							getCountryByCode(locations);
							list = locations;
						}
					}
				}
			}

			return list;
		}

		@Override
		protected void onPostExecute(ArrayList<LocationEntity> result) {
			// The spinner is dismissed whatever the outcome.
			if (pdialog != null && pdialog.isShowing()) {
				pdialog.dismiss();
			}

			if (result != null && result.size() != 0) {
				// addAll is skipped when the task handed back parentList itself, since merging it
				// into itself would duplicate every entry.
				if (result != parentList) {
					parentList.addAll(result);
				}
				hotlineLocationAdapter.setGroup(parentList);
				hotlineLocationAdapter.notifyDataSetChanged();
			}

		}
	}

	public void saveData() {
		// Each key is prefixed with the current user name, so every user keeps a separate
		// selection.
		SharedPreferencesUtils spu = SharedPreferencesUtils.getInstance();
		String userName = Commons.getUserName();

		spu.putString(userName + "CoutrueCode", CountCode);
		spu.putString(userName + "CountNameZh", CountNameZh);
		spu.putString(userName + "CountNameEn", CountNameEn);
		spu.putString(userName + "CityCode", CityCode);
		spu.putString(userName + "CityNameZh", CityNameZh);
		spu.putString(userName + "CityNameEn", CityNameEn);
		// This also stores an entry with an empty value, keyed by the country and city codes
		// joined with a comma. For example, "X,Y" is written with a city and "X," without one.
		if (TextUtils.isEmpty(CityCode)) {
			spu.putString(CountCode + ",", "");
		} else {
			spu.putString(CountCode + "," + CityCode, "");
		}

	}

	private void getCountryByCode(List<LocationEntity> list) {
		// Names are looked up only when both country names are empty, which happens when the
		// intent supplied codes without names. The default branch already has names, so it skips
		// this. The first country whose ccCode matches wins, and its city is then looked up among
		// its children.
		if (TextUtils.isEmpty(CountNameZh) && TextUtils.isEmpty(CountNameEn)) {
			if (TextUtils.isEmpty(CountCode)) {
				return;
			}
			for (LocationEntity country : list) {
				if (CountCode.equals(country.ccCode)) {
					CountNameZh = country.nameZh;
					CountNameEn = country.nameEn;
					getCityByCode(country.childrenList);
					
					// The label update is posted to the main handler because this method runs
					// inside doInBackground.
					W3mApp.getInstance().getMainHandler().post(new Runnable() {
						
						@Override
						public void run() {
							initCountryAndCity();
						}
					});
					return;
				}
			}
		}
	}

	private void getCityByCode(List<LocationEntity> list) {
		// The same rule applies to the city: lookup happens only when both city names are empty
		// and a city code exists. It stops at the first match, and the names stay empty if nothing
		// matches.
		if (TextUtils.isEmpty(CityNameZh) && TextUtils.isEmpty(CityNameEn)) {
			if (TextUtils.isEmpty(CityCode)) {
				return;
			}
			for (LocationEntity city : list) {
				if (CityCode.equals(city.ccCode)) {
					CityNameZh = city.nameZh;
					CityNameEn = city.nameEn;
					return;
				}
			}
		}
	}

}
