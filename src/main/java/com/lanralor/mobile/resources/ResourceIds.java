/*
 * Holds named int constants, grouped only by the section comments, that identify views, menu items
 * and option values by number. The class has no methods and no state beyond these fields. Each
 * field is a compile-time constant, so javac copies its value into every class that reads it, and
 * editing a number here does not reach a caller until that caller is recompiled. Every field is a
 * plain int, so the compiler cannot flag a value from one group, or from ResourceLayouts, passed
 * where another kind of constant is expected.
 */
package com.lanralor.mobile.resources;

/**
 * The Class ResourceIds.
 */
public final class ResourceIds
{

	// --- ACTIONBARSHERLOCK
	/** The abs__ image. */
	public static final int abs__image = 2131230749;
	/** The abs__ title. */
	public static final int abs__title = 2131230753;
	/** The abs__checkbox. */
	public static final int abs__checkbox = 2131230756;

	/** The abs__ submit_area. */
	public static final int abs__submit_area = 2131230774;

	/** The abs__search_edit_frame. */
	public static final int abs__search_edit_frame = 2131230769;

	/** The abs__search_src_text. */
	public static final int abs__search_src_text = 2131230772;

	// --- LINEAR LAYOUTS ---
	/** The address buttons. */
	public static final int addressButtons = 2131230822;
	/** The up down. */
	public static final int upDown = 2131230824;
	/** The button layout. */
	public static final int buttonLayout = 2131230868;
	/** The camera layout. */
	public static final int cameraLayout = 2131230796;
	/** The server txt. */
	public static final int serverTxt = 2131230866;
	/** The woInfo layout. */
	public static final int woInfoLayout = 2131230867;
	/** The service options. */
	public static final int svcOptions = 2131230839;
	public static final int woOptions = 2131230842;
	public static final int uploadOptions = 2131230834;
	public static final int spinnerContainer = 2131230855;
	public static final int cfgContainer = 2131230854;
	/**
	 * LinearLayout1 (2131230859) is declared before LinearLayout2 (2131230856) but holds the
	 * larger number; declaration order carries no meaning anywhere in this class.
	 */
	public static final int LinearLayout1 = 2131230859;
	public static final int LinearLayout2 = 2131230856;

	// --- RELATIVE LAYOUT ---
	/** The primary relative layout. */
	public static final int primaryRelativeLayout = 2131230864;
	/**
	 * RelativeLayout1 (2131230848) and primaryRelativeLayout (2131230864) are different values, so
	 * the two names are not interchangeable.
	 */
	public static final int RelativeLayout1 = 2131230848;

	// --- EDIT TEXT ---
	/** The edit work order id. */
	public static final int edit_work_order_id = 2131230846;
	/** The Pref msg. */
	public static final int pref_msg = 2131230852;
	/** The Notes edit. */
	public static final int notes_edit = 2131230851;
	/** The edit query. */
	public static final int edit_query = 2131230765;
	/** The Message edit. */
	public static final int message_edit = 2131230853;

	// --- VIEWS ---

	public static final int cursor_key_work_order = 2131230740;
	/**
	 * cursor_key_view is one above cursor_key_work_order, but each value is fixed on its own, so
	 * name each constant rather than deriving one from the other.
	 */
	public static final int cursor_key_view = 2131230741;
	public static final int abs__action_bar_title = 2131230742;
	public static final int abs__action_bar_subtitle = 2131230743;

	public static final int abs__imageButton = 2131230744;
	public static final int abs__textButton = 2131230745;
	public static final int abs__action_mode_close_button = 2131230746;
	public static final int abs__activity_chooser_view_content = 2131230747;
	public static final int abs__expand_activities_button = 2131230748;
	public static final int abs__default_activity_button = 2131230750;
	public static final int abs__list_item = 2131230751;
	public static final int abs__icon = 2131230752;
	public static final int abs__titleDivider = 2131230754;
	public static final int abs__content = 2131230755;
	public static final int abs__shortcut = 2131230757;
	public static final int abs__radio = 2131230758;
	/**
	 * abs__up and abs__home sit below abs__radio in the file yet hold smaller numbers (2131230735,
	 * 2131230734); callers go by name, so position does not matter.
	 */
	public static final int abs__up = 2131230735;
	public static final int abs__home = 2131230734;
	public static final int abs__action_menu_divider = 2131230736;
	public static final int abs__action_menu_presenter = 2131230737;
	public static final int abs__progress_circular = 2131230738;
	public static final int abs__progress_horizontal = 2131230739;

	public static final int abs__action_bar_container = 2131230759;
	public static final int abs__action_bar = 2131230760;
	public static final int abs__action_context_bar = 2131230761;
	public static final int abs__split_action_bar = 2131230762;
	public static final int abs__action_mode_bar_stub = 2131230763;
	/**
	 * This name also exists in ResourceLayouts with a different value (2131230764 here, 2130903046
	 * there); if both classes are statically imported on demand, the bare name is ambiguous and
	 * must be qualified with its class.
	 */
	public static final int abs__action_mode_bar = 2131230764;
	public static final int abs__search_bar = 2131230766;
	public static final int abs__search_badge = 2131230767;
	public static final int abs__search_button = 2131230768;
	public static final int abs__search_plate = 2131230771;
	public static final int abs__search_mag_icon = 2131230770;
	public static final int abs__search_close_btn = 2131230773;
	public static final int abs__search_go_btn = 2131230775;
	public static final int abs__search_voice_btn = 2131230776;

	// --- MENU ---
	public static final int work_order_qr_code_menu_item = 2131231003;
	/**
	 * The menu constants are not numbered in declaration order: camera_qr_code_menu_item is
	 * 2131230982, while work_order_qr_code_menu_item above it is 2131231003, the largest value in
	 * the class.
	 */
	public static final int camera_qr_code_menu_item = 2131230982;
	public static final int autofocus_menu_item = 2131230984;
	public static final int flash_menu_item = 2131230985;
	/**
	 * workorder_list_fragment also appears in ResourceLayouts as 2130903109; the one here is
	 * 2131230981, so qualify the class when using it.
	 */
	public static final int workorder_list_fragment = 2131230981;

	public static final int update_loc_menu_item = 2131230986;
	public static final int support_menu_item = 2131230987;
	public static final int config_menu_item = 2131230988;
	public static final int home_qr_code_menu_item = 2131230989;
	public static final int show_config_menu_item = 2131230991;
	public static final int app_log_menu_item = 2131230990;
	public static final int delete_menu_item = 2131230992;
	public static final int delete_templates_menu_item = 2131230993;
	public static final int exit_menu_item = 2131230994;
	public static final int purge_menu_item = 2131230996;
	public static final int clear_all_menu_item = 2131230997;
	public static final int edit_menu_item = 2131230995;
	public static final int notes_menu_item = 2131230983;
	public static final int add_menu_item = 2131231000;
	public static final int create_menu_item = 2131231002;
	public static final int refresh_menu_item = 2131230999;
	public static final int generate_id_menu_item = 2131230998;
	public static final int delete_all_menu_item = 2131231001;
	/**
	 * work_orders_view and workOrderList sit under the MENU header, but the header only groups
	 * lines for reading and changes nothing about how a field behaves.
	 */
	public static final int work_orders_view = 2131230886;
	public static final int workOrderList = 2131230899;

	/**
	 * These fourteen option-style names, from wrap_content to hybrid, take the values 2131230720
	 * to 2131230733, the lowest in the class; being plain ints, they compile anywhere an int is
	 * accepted.
	 */
	public static final int wrap_content = 2131230725;
	public static final int listMode = 2131230726;
	public static final int tabMode = 2131230727;
	public static final int useLogo = 2131230728;
	/**
	 * homeAsUp (2131230730) is listed before showHome (2131230729); the numbers, not the listing
	 * order, are what callers receive.
	 */
	public static final int homeAsUp = 2131230730;
	public static final int showHome = 2131230729;
	public static final int disableHome = 2131230733;
	public static final int showTitle = 2131230731;
	public static final int showCustom = 2131230732;
	public static final int none = 2131230720;
	public static final int normal = 2131230721;
	public static final int satellite = 2131230722;
	public static final int terrain = 2131230723;
	public static final int hybrid = 2131230724;

	/**
	 * locationText (2131230876) and locationTxt, declared further down (2131230932), are separate
	 * values despite the near-identical names.
	 */
	public static final int locationText = 2131230876;
	public static final int mapBtn = 2131230871;
	public static final int nearestWoBtn = 2131230870;
	public static final int woBtn = 2131230869;

	public static final int surveyBtn = 2131230872;
	public static final int uploadsToggleBtn = 2131230873;
	public static final int showUploadsBtn = 2131230874;
	public static final int uploadsImgBtn = 2131230884;
	public static final int logoImg = 2131230875;
	public static final int markCompleteBtn = 2131230879;
	/**
	 * woLbl and woText are distinct from workOrderText, workOrderNumberText and txtWoNumber
	 * declared later; each name has its own value.
	 */
	public static final int woLbl = 2131230877;
	public static final int woText = 2131230878;

	/**
	 * The service constants run from servicesLabel (2131230828) to saveWOBtn (2131230833) but are
	 * declared out of that order.
	 */
	public static final int serviceNameTxt = 2131230830;
	public static final int svcListBtn = 2131230831;
	public static final int addServiceBtn = 2131230832;
	public static final int saveWOBtn = 2131230833;
	public static final int servicesLabel = 2131230828;
	public static final int servicesLayout = 2131230829;

	/**
	 * btnAddrUp and btnAddrDown put the Btn marker first, while most neighbours put it last;
	 * search for both forms when looking for a constant.
	 */
	public static final int btnAddrUp = 2131230826;
	public static final int btnAddrDown = 2131230827;
	public static final int woFindAddressBtn = 2131230823;
	public static final int tuneAddrLabel = 2131230825;

	public static final int controlsLayout = 2131230787;

	/**
	 * addressText (2131230967) differs from addrText in the ADDRESS section (2131230881).
	 */
	public static final int addressText = 2131230967;
	public static final int workOrderIDTxt = 2131230813;
	public static final int scrollview = 2131230812;

	public static final int workOrderSearchText = 2131230811;
	public static final int autoGenerateBtn = 2131230814;

	/**
	 * addrNum to addrZip hold consecutive values 2131230816 to 2131230821, but each is fixed on
	 * its own, so reaching one from another by adding an offset is not backed by anything in this
	 * class.
	 */
	public static final int addrNum = 2131230816;
	public static final int addrStreet = 2131230817;
	public static final int addr2 = 2131230818;
	public static final int addrCity = 2131230819;
	public static final int addrState = 2131230820;
	public static final int addrZip = 2131230821;

	public static final int streetLine = 2131230815;
	/**
	 * btnSpeech (2131230850) and speechBtn, declared later (2131230940), are different values.
	 */
	public static final int btnSpeech = 2131230850;

	public static final int versionTxt = 2131230865;

	public static final int image1 = 2131230862;
	public static final int dialogHtml = 2131230863;
	public static final int gallery = 2131230928;

	/**
	 * inputEdit (2131230849) is a separate constant from inputText (2131230938).
	 */
	public static final int inputEdit = 2131230849;

	/**
	 * The camera group mixes layouts, icons and controls; its values fall between 2131230777 and
	 * 2131230796, but not in declaration order.
	 */
	public static final int camFrameLayout = 2131230777;
	public static final int photoSizeIcon = 2131230780;
	public static final int gpsIcon = 2131230779;
	public static final int cameraIconsLayout = 2131230778;

	public static final int autoFocusIcon = 2131230782;
	public static final int flashIcon = 2131230783;
	public static final int instructionsIcon = 2131230784;
	public static final int notesIcon = 2131230781;
	/**
	 * photoReviewImg is unrelated by value to photoView and photoViewPager declared later.
	 */
	public static final int photoReviewImg = 2131230789;
	public static final int cameraControlsLayout = 2131230786;
	/**
	 * zoomSeekBar (2131230788) differs from the plain seekBar constant further down (2131230931).
	 */
	public static final int zoomSeekBar = 2131230788;

	/**
	 * btnTimer is 2131230791 while takePicBtn, declared after it, is 2131230790; order here is not
	 * numeric order.
	 */
	public static final int btnTimer = 2131230791;
	public static final int takePicBtn = 2131230790;
	public static final int restartBtn = 2131230792;
	public static final int timerCounter = 2131230793;
	public static final int timerTime = 2131230794;

	public static final int notesTxt = 2131230795;
	/**
	 * camWorkOrderNumber, workOrderNumberText and txtWoNumber are three distinct values.
	 */
	public static final int camWorkOrderNumber = 2131230785;

	public static final int startBtn = 2131230885;
	public static final int camera_view_group = 2131230887;

	public static final int uploadStatus = 2131230894;
	public static final int loginBtn = 2131230893;
	/**
	 * chooseWOBtn (2131230896) differs from the chooseBtn constant further down (2131230937).
	 */
	public static final int chooseWOBtn = 2131230896;

	public static final int scannerBtn = 2131230892;
	public static final int passwordTxt = 2131230891;
	public static final int userNameTxt = 2131230890;
	public static final int loginLayout = 2131230889;
	/**
	 * uploads_view uses underscores while most neighbours use camel case; both styles occur
	 * throughout, so search by either.
	 */
	public static final int uploads_view = 2131230888;

	public static final int layout_root = 2131230908;

	public static final int progressText = 2131230909;
	/**
	 * text1, text3 and text4 are separate, unrelated constants; nothing computes one name from
	 * another.
	 */
	public static final int text1 = 2131230911;
	public static final int deviceIdLabel = 2131230912;
	public static final int deviceIdText = 2131230913;
	public static final int deviceNicknameLabel = 2131230914;
	public static final int deviceNicknameText = 2131230915;
	/**
	 * surveyNameEditText (2131230935) is declared here but lies numerically among the photo
	 * navigation constants below.
	 */
	public static final int surveyNameEditText = 2131230935;

	public static final int webView = 2131230916;
	public static final int uploadStatusTextView = 2131230918;

	public static final int exitAppBtn = 2131230921;
	public static final int gpsNowBtn = 2131230920;
	public static final int gpsStatusTextView = 2131230919;
	public static final int requestSupporBtn = 2131230917;
	public static final int clearSurveysBtn = 2131230922;

	/**
	 * navLayout and photoControlsLayout differ from photoControlsBtn further down; a layout
	 * constant and a button constant with similar names are not interchangeable.
	 */
	public static final int navLayout = 2131230926;
	public static final int photoControlsLayout = 2131230925;

	public static final int requiredPicsTextView = 2131230924;
	public static final int switcher = 2131230923;
	public static final int reviewPhotosBtn = 2131230927;
	public static final int takePhotosBtn = 2131230929;

	public static final int prevBtn = 2131230930;
	/**
	 * seekBar is a different value from zoomSeekBar in the camera group.
	 */
	public static final int seekBar = 2131230931;
	public static final int nextBtn = 2131230934;
	public static final int confirm = 2131230902;
	public static final int photoControlsBtn = 2131230933;
	public static final int locationTxt = 2131230932;

	/**
	 * title (2131230900) is separate from abs__title (2131230753) in the first section.
	 */
	public static final int title = 2131230900;
	public static final int body = 2131230901;
	public static final int photoAdapterLayout = 2131230903;
	public static final int detailsToggle = 2131230904;
	public static final int photoView = 2131230905;
	public static final int photoDetails = 2131230906;
	public static final int photoViewPager = 2131230907;

	/**
	 * chooseBtn and clearBtn differ from chooseWOBtn and clearSurveysBtn declared earlier.
	 */
	public static final int chooseBtn = 2131230937;
	public static final int clearBtn = 2131230939;

	/**
	 * inputText is a different value from inputEdit above.
	 */
	public static final int inputText = 2131230938;

	/**
	 * speechBtn is a different value from btnSpeech above.
	 */
	public static final int speechBtn = 2131230940;
	public static final int text3 = 2131230941;
	public static final int text4 = 2131230942;

	public static final int uploadTypeText = 2131230944;
	public static final int uploadTypeSubText = 2131230945;
	/**
	 * trashUploads and editUploads differ from trashBtn and editBtn declared below, as well as
	 * from delete_menu_item and edit_menu_item in the menu group.
	 */
	public static final int trashUploads = 2131230947;
	public static final int editUploads = 2131230946;
	public static final int uploadListFragment = 2131230943;
	/**
	 * workOrderNumberText begins a run from 2131230963 to 2131230972 that also includes
	 * addressText, declared earlier.
	 */
	public static final int workOrderNumberText = 2131230964;

	public static final int workOrderStatusText = 2131230965;
	public static final int workOrderClientCodeText = 2131230966;
	public static final int dueDateText = 2131230969;
	public static final int servicesText = 2131230968;

	public static final int woDetailsScroller = 2131230963;

	/**
	 * woGalleryBtn (2131230970) differs from gallery (2131230928).
	 */
	public static final int woGalleryBtn = 2131230970;
	public static final int editBtn = 2131230972;
	public static final int trashBtn = 2131230971;

	/**
	 * addBtn and refreshBtn differ from add_menu_item and refresh_menu_item; a button and a menu
	 * entry with matching names each keep their own constant.
	 */
	public static final int addBtn = 2131230976;
	public static final int refreshBtn = 2131230974;
	public static final int photoBtn = 2131230973;
	public static final int workOrderText = 2131230975;

	/**
	 * loadBtn (2131230936) sits numerically between surveyNameEditText and chooseBtn, declared far
	 * apart.
	 */
	public static final int loadBtn = 2131230936;

	/**
	 * edit_work_order_layout differs from edit_work_order_id in the EDIT TEXT section and from
	 * ResourceLayouts.dialog_edit_work_order.
	 */
	public static final int edit_work_order_layout = 2131230845;
	public static final int eula_text = 2131230847;

	// --- SPINNER ---
	public static final int spinnerInterval = 2131230858;
	/**
	 * Each spinner has a matching label: spinnerInterval with lblInterval, and spinnerExposure
	 * with lblExposure.
	 */
	public static final int spinnerExposure = 2131230861;
	public static final int lblInterval = 2131230857;
	public static final int lblExposure = 2131230860;

	// --- MAP ---
	public static final int gMapView = 2131230898;
	/**
	 * locSettingsBtn, woMapBar, mapInfoBtn and zoomToggleBtn take values from 2131230977 to
	 * 2131230980, apart from the woMap info fields from 2131230948 to 2131230962.
	 */
	public static final int locSettingsBtn = 2131230978;
	public static final int woMapZoomTo = 2131230948;
	public static final int woMapDistance = 2131230949;
	public static final int woMapProviderInfo = 2131230954;
	public static final int woMapGPS = 2131230951;
	public static final int woMapNetwork = 2131230952;
	public static final int woMapOnline = 2131230953;
	public static final int woMapAccuracy = 2131230950;
	public static final int woMapBar = 2131230977;
	public static final int mapInfoBtn = 2131230980;
	public static final int zoomToggleBtn = 2131230979;
	/**
	 * woMapFragment (2131230960) is unrelated by value to ResourceLayouts.map_fragment and
	 * ResourceLayouts.work_order_map.
	 */
	public static final int woMapFragment = 2131230960;
	public static final int lblMapInfo = 2131230959;
	public static final int lblServices = 2131230961;
	public static final int servicesGroup = 2131230962;
	public static final int txtWoNumber = 2131230955;
	public static final int txtWoStatus = 2131230956;
	public static final int txtWoAddr = 2131230957;
	public static final int txtWoInfo = 2131230958;

	/**
	 * uploadToggleText (2131230895) differs from uploadsToggleBtn (2131230873) declared earlier.
	 */
	public static final int uploadToggleText = 2131230895;
	public static final int srvUrlText = 2131230897;
	// --- ADDRESS
	public static final int addrLbl = 2131230880;
	/**
	 * addrText differs from addressText declared earlier.
	 */
	public static final int addrText = 2131230881;
	public static final int workOrderInfoLbl = 2131230882;
	public static final int workOrderInfoText = 2131230883;

	// --- DEBUG
	public static final int dbgGenVirtualWo = 2131230844;

	/**
	 * The dbg constants take values 2131230797 to 2131230844; numerically they sit between the
	 * camera group and the address fields, not at the end of the range.
	 */
	public static final int dbgGenSvcCount = 2131230841;

	public static final int dbgGenUploads = 2131230838;

	/**
	 * dbgUploadErrors, dbgUploadPending and dbgUploadComplete hold consecutive values 2131230835
	 * to 2131230837.
	 */
	public static final int dbgUploadErrors = 2131230835;

	public static final int dbgUploadPending = 2131230836;

	public static final int dbgUploadComplete = 2131230837;

	public static final int dbgWoSvcCount = 2131230840;

	public static final int dbgVirtualWoCount = 2131230843;

	/**
	 * The location debug fields come in Last and Best pairs: Reason, Age, Distance, Accuracy,
	 * Provider, ProviderStatus and Satellites, seven pairs in all, with values 2131230797 to
	 * 2131230810.
	 */
	public static final int dbgLastReason = 2131230800;

	public static final int dbgLastAge = 2131230798;

	public static final int dbgBestReason = 2131230799;

	public static final int dbgBestAge = 2131230797;

	public static final int dbgLastDistance = 2131230802;

	public static final int dbgBestDistance = 2131230801;

	public static final int dbgLastAccuracy = 2131230804;

	public static final int dbgBestAccuracy = 2131230803;

	public static final int dbgLastProvider = 2131230806;

	public static final int dbgBestProviderStatus = 2131230807;

	public static final int dbgLastProviderStatus = 2131230808;

	public static final int dbgBestSatellites = 2131230809;

	public static final int dbgLastSatellites = 2131230810;

	/**
	 * dbgBestProvider is declared last but holds 2131230805, the middle of its group's range, so
	 * use its name rather than its position in the list.
	 */
	public static final int dbgBestProvider = 2131230805;
}
