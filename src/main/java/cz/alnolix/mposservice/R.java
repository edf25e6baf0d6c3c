package cz.alnolix.mposservice;

public final class R {
	
	public static final class array {
		public static final int sendMethods=0x7f050000;
	}
	
	  
	public static final class attr {
	}
	
	public static final class bool {
		public static final int enableHale=0x7f090000;
		public static final int exportService=0x7f090001;
		public static final int productionMode=0x7f090002;
		public static final int sgnCapture=0x7f090003;
	}
	
	  
	public static final class color {
		public static final int my_active=0x7f0a0000;
		public static final int my_active_focus=0x7f0a0001;
		public static final int my_available=0x7f0a0002;
		public static final int my_background=0x7f0a0003;
		public static final int my_disabled=0x7f0a0004;
		public static final int my_font_black=0x7f0a0005;
		public static final int my_font_white=0x7f0a0006;
		public static final int my_not_available=0x7f0a0007;
	}
	
	  
	public static final class dimen {
		public static final int activity_horizontal_margin=0x7f070003;
		public static final int activity_vertical_margin=0x7f070004;
		public static final int activity_vertical_margin_half=0x7f070005;
		public static final int default_font_size=0x7f070000;
		public static final int padding_icons=0x7f070001;
		public static final int rcpt_padding=0x7f070006;
		public static final int small_font_size=0x7f070002;
	}
	
	  
	public static final class drawable {
		public static final int back=0x7f020000;
		public static final int back_button_gray=0x7f020001;
		public static final int back_button_red=0x7f020002;
		public static final int back_button_red_focus=0x7f020003;
		public static final int back_button_red_idle=0x7f020004;
		public static final int back_right_half=0x7f020005;
		public static final int cardterminalgreen=0x7f020006;
		public static final int cardterminalred=0x7f020007;
		public static final int csob_logo=0x7f020008;
		public static final int csob_logo_rec=0x7f020009;
		public static final int era_logo=0x7f02000a;
		public static final int era_logo_rec=0x7f02000b;
		public static final int ingenico_logo_new=0x7f02000c;
		public static final int internetgreen=0x7f02000d;
		public static final int internetred=0x7f02000e;
		public static final int mastercard_logo=0x7f02000f;
		public static final int new_icon=0x7f020010;
		public static final int printergray=0x7f020011;
		public static final int printergreen=0x7f020012;
		public static final int printerred=0x7f020013;
		public static final int taxigray=0x7f020014;
		public static final int taxigreen=0x7f020015;
		public static final int taxired=0x7f020016;
		public static final int visa_logo=0x7f020017;
	}
	
	  
	public static final class id {
		public static final int allclr_pass=0x7f0c0055;
		public static final int archiveMain=0x7f0c0004;
		public static final int archiveOutput=0x7f0c0000;
		public static final int archiveRoot=0x7f0c0002;
		public static final int b0=0x7f0c0037;
		public static final int b1=0x7f0c002e;
		public static final int b2=0x7f0c002f;
		public static final int b3=0x7f0c0030;
		public static final int b4=0x7f0c0031;
		public static final int b5=0x7f0c0032;
		public static final int b6=0x7f0c0033;
		public static final int b7=0x7f0c0034;
		public static final int b8=0x7f0c0035;
		public static final int b9=0x7f0c0036;
		public static final int bdot=0x7f0c0038;
		public static final int bsend=0x7f0c003a;
		public static final int buCard=0x7f0c0045;
		public static final int buCash=0x7f0c0046;
		public static final int buttonCLSPrintTPD=0x7f0c000c;
		public static final int buttonCancel=0x7f0c000f;
		public static final int buttonCapture=0x7f0c0063;
		public static final int buttonClear=0x7f0c0062;
		public static final int buttonOK=0x7f0c000e;
		public static final int buttonTrxCancel=0x7f0c003e;
		public static final int buttonTrxPrintTPD=0x7f0c0040;
		public static final int buttonTrxSend=0x7f0c003d;
		public static final int buttonTrxSendEmail=0x7f0c000a;
		public static final int button_archive=0x7f0c0027;
		public static final int button_cancel=0x7f0c004d;
		public static final int button_closure=0x7f0c0026;
		public static final int button_cls_archive=0x7f0c0006;
		public static final int button_initialization=0x7f0c0011;
		public static final int button_sell=0x7f0c0025;
		public static final int button_settings=0x7f0c0028;
		public static final int button_trx_arch=0x7f0c0005;
		public static final int clear=0x7f0c0039;
		public static final int confLayout=0x7f0c0010;
		public static final int cur_pass=0x7f0c0052;
		public static final int divider=0x7f0c0007;
		public static final int divider1=0x7f0c0018;
		public static final int divider2=0x7f0c004b;
		public static final int divider3=0x7f0c001b;
		public static final int editEmail=0x7f0c0009;
		public static final int editInvoice=0x7f0c001a;
		public static final int editPass=0x7f0c001d;
		public static final int editPosid=0x7f0c001c;
		public static final int editTo=0x7f0c003c;
		public static final int emailAddress=0x7f0c0056;
		public static final int helptxt=0x7f0c0014;
		public static final int imageView2=0x7f0c0066;
		public static final int info_inet=0x7f0c0021;
		public static final int info_taxi=0x7f0c0029;
		public static final int info_tm=0x7f0c001f;
		public static final int info_tpd=0x7f0c0023;
		public static final int initializationLabel=0x7f0c0016;
		public static final int initializationLayout=0x7f0c0015;
		public static final int innerTripData=0x7f0c0043;
		public static final int labelArchive=0x7f0c0001;
		public static final int labelEditEmail=0x7f0c0008;
		public static final int labelTripData=0x7f0c0042;
		public static final int logout=0x7f0c0072;
		public static final int mainLayout=0x7f0c0013;
		public static final int new_pass=0x7f0c0053;
		public static final int new_pass_ver=0x7f0c0054;
		public static final int optionCompsRadioGroup=0x7f0c0069;
		public static final int optionNoTaxisCheck=0x7f0c006c;
		public static final int optionNoTpdsCheck=0x7f0c0070;
		public static final int optionTaxisRadioGroup=0x7f0c006d;
		public static final int optionTpdsRadioGroup=0x7f0c0071;
		public static final int rcptAmount=0x7f0c005e;
		public static final int rcptAuthcode=0x7f0c005b;
		public static final int rcptCardname=0x7f0c0057;
		public static final int rcptCardpan=0x7f0c005a;
		public static final int rcptCls=0x7f0c000b;
		public static final int rcptCurrency=0x7f0c005f;
		public static final int rcptDate=0x7f0c005d;
		public static final int rcptMerchloc=0x7f0c0059;
		public static final int rcptOperation=0x7f0c005c;
		public static final int rcptPaninput=0x7f0c0058;
		public static final int rcptTrx=0x7f0c003f;
		public static final int resultsBox=0x7f0c002c;
		public static final int sellLayout=0x7f0c002b;
		public static final int set_filter=0x7f0c0074;
		public static final int set_invoice=0x7f0c0012;
		public static final int set_taxi=0x7f0c0073;
		public static final int sgn_button_cancel=0x7f0c0061;
		public static final int sgncap_capture=0x7f0c0060;
		public static final int sgncap_result=0x7f0c0064;
		public static final int signature_view=0x7f0c0065;
		public static final int spCurrencies=0x7f0c002d;
		public static final int spinnerMethod=0x7f0c003b;
		public static final int tabHost1=0x7f0c000d;
		public static final int tab_comps=0x7f0c0067;
		public static final int tab_taxis=0x7f0c006a;
		public static final int tab_tpds=0x7f0c006e;
		public static final int tdButtons=0x7f0c0044;
		public static final int textComps=0x7f0c0068;
		public static final int textInitializationOutput=0x7f0c0017;
		public static final int textTaxis=0x7f0c006b;
		public static final int textTpds=0x7f0c006f;
		public static final int text_inet=0x7f0c0022;
		public static final int text_taxi=0x7f0c002a;
		public static final int text_tm=0x7f0c0020;
		public static final int text_tpd=0x7f0c0024;
		public static final int tripDataShow=0x7f0c0041;
		public static final int trip_info=0x7f0c0050;
		public static final int trip_state=0x7f0c0051;
		public static final int tripamount=0x7f0c0049;
		public static final int tripextra=0x7f0c0047;
		public static final int tripextraamount=0x7f0c004a;
		public static final int trippay=0x7f0c004c;
		public static final int tripprice=0x7f0c0048;
		public static final int trx_left=0x7f0c004e;
		public static final int trx_right=0x7f0c004f;
		public static final int viewAmount=0x7f0c0019;
		public static final int viewSpdh=0x7f0c001e;
		public static final int wrapArchive=0x7f0c0003;
	}
	
	  
	public static final class layout {
		public static final int activity_archive=0x7f030000;
		public static final int activity_archive_main=0x7f030001;
		/** Closure */
		public static final int activity_closure=0x7f030002;
		public static final int activity_closure_tpd=0x7f030003;
		public static final int activity_comp_selection_int=0x7f030004;
		public static final int activity_comp_selection_noint=0x7f030005;
		public static final int activity_configuration=0x7f030006;
		public static final int activity_help=0x7f030007;
		public static final int activity_help_show=0x7f030008;
		public static final int activity_initialization=0x7f030009;
		public static final int activity_invoice_input=0x7f03000a;
		public static final int activity_login_init=0x7f03000b;
		public static final int activity_login_noinit=0x7f03000c;
		/** MAIN Layout */
		public static final int activity_main=0x7f03000d;
		public static final int activity_main_hale=0x7f03000e;
		public static final int activity_sell=0x7f03000f;
		public static final int activity_transaction=0x7f030010;
		public static final int activity_transaction_no_cancel=0x7f030011;
		public static final int activity_transaction_tpd=0x7f030012;
		public static final int activity_transaction_tpd_no_cancel=0x7f030013;
		public static final int activity_trip_data_show=0x7f030014;
		public static final int activity_trip_extra=0x7f030015;
		public static final int banner_row=0x7f030016;
		public static final int but_line_arch=0x7f030017;
		public static final int but_trip=0x7f030018;
		public static final int dialog_change_pass=0x7f030019;
		public static final int dialog_clear_all_verify=0x7f03001a;
		public static final int dialog_email_input=0x7f03001b;
		public static final int dialog_sgn_rcpt=0x7f03001c;
		public static final int hand_rcpt=0x7f03001d;
		public static final int sgncap_capture=0x7f03001e;
		public static final int sgncap_info=0x7f03001f;
		public static final int sgncap_result=0x7f030020;
		public static final int simple_spinner_item=0x7f030021;
		public static final int splash_screen=0x7f030022;
		public static final int tab_comps=0x7f030023;
		public static final int tab_taxis=0x7f030024;
		public static final int tab_tpds=0x7f030025;
		public static final int verify_sgn=0x7f030026;
		public static final int verify_sgn_tpd=0x7f030027;
	}
	
	  
	public static final class menu {
		public static final int main_activity=0x7f0b0000;
		public static final int select_peripherals=0x7f0b0001;
	}
	
	  
	public static final class raw {
		public static final int mpos=0x7f040000;
		public static final int pairing=0x7f040001;
		public static final int terminal=0x7f040002;
	}
	
	  
	public static final class string {
		public static final int allClrClear=0x7f060000;
		public static final int allClrInfo=0x7f060001;
		public static final int allClrKeep=0x7f060002;
		public static final int allClrQuestion=0x7f060003;
		public static final int allClrTitle=0x7f060004;
		public static final int app_name=0x7f0600ce;
		public static final int archClrClear=0x7f060005;
		public static final int archClrInfo=0x7f060006;
		public static final int archClrKeep=0x7f060007;
		public static final int archClrQuestion=0x7f060008;
		public static final int archClrTitle=0x7f060009;
		public static final int archClsBatch=0x7f06000a;
		public static final int archClsSums=0x7f06000b;
		public static final int archClsSumsKO=0x7f06000c;
		public static final int archClsSumsOK=0x7f06000d;
		public static final int buCard=0x7f06000e;
		public static final int buCash=0x7f06000f;
		public static final int buPrint=0x7f060010;
		public static final int buRefund=0x7f060011;
		public static final int buReversal=0x7f060012;
		public static final int buSend=0x7f060013;
		public static final int butBit=0x7f060014;
		public static final int butCancel=0x7f060015;
		public static final int butPrint=0x7f060016;
		public static final int button0=0x7f060018;
		public static final int button1=0x7f060019;
		public static final int button2=0x7f06001a;
		public static final int button3=0x7f06001b;
		public static final int button4=0x7f06001c;
		public static final int button5=0x7f06001d;
		public static final int button6=0x7f06001e;
		public static final int button7=0x7f06001f;
		public static final int button8=0x7f060020;
		public static final int button9=0x7f060021;
		public static final int buttonArchive=0x7f060022;
		public static final int buttonC=0x7f060023;
		public static final int buttonCloseApp=0x7f060024;
		public static final int buttonClosure=0x7f060025;
		public static final int buttonClsArchive=0x7f060026;
		public static final int buttonInitialization=0x7f060027;
		public static final int buttonOK=0x7f060028;
		public static final int buttonPay=0x7f060029;
		public static final int buttonSell=0x7f06002a;
		public static final int buttonSend=0x7f06002b;
		public static final int buttonTPDs=0x7f06002c;
		public static final int buttonTrxArchive=0x7f06002d;
		public static final int button_=0x7f060017;
		public static final int defEmail=0x7f06002e;
		public static final int emailSendKO=0x7f06002f;
		public static final int emailSendOK=0x7f060030;
		public static final int filterTooLong=0x7f060031;
		public static final int filterWrongChar=0x7f060032;
		public static final int help=0x7f060033;
		public static final int helpAppBtn=0x7f060034;
		public static final int helpCallLbl=0x7f060035;
		public static final int helpCallPayBtn=0x7f060036;
		public static final int helpCallTechBtn=0x7f060037;
		public static final int helpPairBtn=0x7f060038;
		public static final int helpTermBtn=0x7f060039;
		public static final int labINet=0x7f06003a;
		public static final int labTM=0x7f06003b;
		public static final int labTPD=0x7f06003c;
		public static final int labTaxi=0x7f06003d;
		public static final int labelEmail=0x7f06003e;
		public static final int labelEnterInvoice=0x7f06003f;
		public static final int labelEnteredAmount=0x7f060040;
		public static final int loginCommit=0x7f060041;
		public static final int loginErr=0x7f060042;
		public static final int loginInit=0x7f060043;
		public static final int loginPass=0x7f060044;
		public static final int loginPosid=0x7f060045;
		public static final int logoCSOB=0x7f060046;
		public static final int logoEra=0x7f060047;
		public static final int logoInge=0x7f060048;
		public static final int logoMC=0x7f060049;
		public static final int logoVisa=0x7f06004a;
		public static final int logout=0x7f06004b;
		public static final int mailFail=0x7f06004c;
		public static final int methodEmail=0x7f06004d;
		public static final int methodPrompt=0x7f06004e;
		public static final int methodSMS=0x7f06004f;
		public static final int noTaximeter=0x7f060050;
		public static final int noTpd=0x7f060051;
		public static final int panCless=0x7f060052;
		public static final int panMag=0x7f060053;
		public static final int panSmart=0x7f060054;
		public static final int passCur=0x7f060055;
		public static final int passInfo=0x7f060056;
		public static final int passKO=0x7f060057;
		public static final int passNew=0x7f060058;
		public static final int passOK=0x7f060059;
		public static final int passVer=0x7f06005a;
		public static final int rcptAmount=0x7f06005b;
		public static final int rcptAuthcode=0x7f06005c;
		public static final int rcptCardname=0x7f06005d;
		public static final int rcptCardpan=0x7f06005e;
		public static final int rcptCurrency=0x7f06005f;
		public static final int rcptDate=0x7f060060;
		public static final int rcptMerchloc=0x7f060061;
		public static final int rcptOperation=0x7f060062;
		public static final int rcptPaninput=0x7f060063;
		public static final int rcptQuery=0x7f060064;
		public static final int rlmTMCon=0x7f060065;
		public static final int rlmTitle=0x7f060066;
		public static final int setBTPer=0x7f060067;
		public static final int setClrAll=0x7f060068;
		public static final int setClrArch=0x7f060069;
		public static final int setInvoice=0x7f06006a;
		public static final int setLabel=0x7f06006b;
		public static final int setPass=0x7f06006c;
		public static final int set_filter=0x7f06006d;
		public static final int set_taxi=0x7f06006e;
		public static final int settings=0x7f06006f;
		public static final int sgnBackCancel=0x7f060070;
		public static final int sgnBackContinue=0x7f060071;
		public static final int sgnBackTitle=0x7f060072;
		public static final int sgnBackWarning=0x7f060073;
		public static final int sgnKO=0x7f060074;
		public static final int sgnOK=0x7f060075;
		public static final int sgn_cap_clear=0x7f060076;
		public static final int sgn_cap_con_desc=0x7f060077;
		public static final int sgn_cap_entry_prompt=0x7f060078;
		public static final int sgn_cap_ext_dir=0x7f060079;
		public static final int sgn_cap_finish=0x7f06007a;
		public static final int sgn_cap_new_sgn=0x7f06007b;
		public static final int sgn_cap_sgn_ko=0x7f06007c;
		public static final int sgn_cap_sgn_ok=0x7f06007d;
		public static final int sgn_cap_show_rcpt=0x7f06007e;
		public static final int sgn_cap_storno=0x7f06007f;
		public static final int sgn_email_none=0x7f060080;
		public static final int sgn_email_send=0x7f060081;
		public static final int sgn_email_title=0x7f060082;
		public static final int sgn_rcpt_close=0x7f060083;
		public static final int sgn_rcpt_title=0x7f060084;
		public static final int smsFail=0x7f060085;
		public static final int smsSendKO=0x7f060086;
		public static final int smsSendOK=0x7f060087;
		public static final int textArchiveClsLabel=0x7f060088;
		public static final int textArchiveTDsLabel=0x7f060089;
		public static final int textArchiveTrxLabel=0x7f06008a;
		public static final int textClosure=0x7f06008b;
		public static final int textClosureFailed=0x7f06008c;
		public static final int textCompSelect=0x7f06008d;
		public static final int textContinue=0x7f06008e;
		public static final int textEmail=0x7f06008f;
		public static final int textInProgress=0x7f060090;
		public static final int textInfo=0x7f060091;
		public static final int textIniInfo=0x7f060092;
		public static final int textInitialization=0x7f060093;
		public static final int textInitializationLabel=0x7f060094;
		public static final int textInitializationResponse=0x7f060095;
		public static final int textLastTrxDeclined=0x7f060096;
		public static final int textNoComp=0x7f060097;
		public static final int textPrint=0x7f060098;
		public static final int textRefDeclined=0x7f060099;
		public static final int textRefund=0x7f06009a;
		public static final int textReqFailed=0x7f06009b;
		public static final int textRevDeclined=0x7f06009c;
		public static final int textReversal=0x7f06009d;
		public static final int textSMS=0x7f06009e;
		public static final int textSendEmail=0x7f06009f;
		public static final int textSending=0x7f0600a0;
		public static final int textSendingRequest=0x7f0600a1;
		public static final int textStoreToDb=0x7f0600a2;
		public static final int textTaxiSelect=0x7f0600a3;
		public static final int textTpdsSelect=0x7f0600a4;
		public static final int textTransaction=0x7f0600a5;
		public static final int textTripDataLabel=0x7f0600a6;
		public static final int textTrxDeclined=0x7f0600a7;
		public static final int textTrxFailed=0x7f0600a8;
		public static final int textWaiting=0x7f0600a9;
		public static final int text_tc_fail=0x7f0600aa;
		public static final int text_tc_label=0x7f0600ab;
		public static final int text_tc_no_cur=0x7f0600ac;
		public static final int text_tc_start=0x7f0600ad;
		public static final int text_trx_no_cur=0x7f0600ae;
		public static final int tripOther=0x7f0600af;
		public static final int tripPrice=0x7f0600b0;
		public static final int trxRefAskInfo=0x7f0600b1;
		public static final int trxRefAskNo=0x7f0600b2;
		public static final int trxRefAskTitle=0x7f0600b3;
		public static final int trxRefAskYes=0x7f0600b4;
		public static final int trxRevAskInfo=0x7f0600b5;
		public static final int trxRevAskNo=0x7f0600b6;
		public static final int trxRevAskTitle=0x7f0600b7;
		public static final int trxRevAskYes=0x7f0600b8;
		public static final int trx_sgn_cancel=0x7f0600b9;
		public static final int trx_sgn_capture=0x7f0600ba;
		public static final int trx_sgn_req=0x7f0600bb;
		public static final int txtNet=0x7f0600bc;
		public static final int txtNetCon=0x7f0600bd;
		public static final int txtNetDis=0x7f0600be;
		public static final int txtTPD=0x7f0600bf;
		public static final int txtTPDCon=0x7f0600c0;
		public static final int txtTPDDis=0x7f0600c1;
		public static final int txtTPDNot=0x7f0600c2;
		public static final int txtTax=0x7f0600c3;
		public static final int txtTaxCon=0x7f0600c4;
		public static final int txtTaxDis=0x7f0600c5;
		public static final int txtTaxNot=0x7f0600c6;
		public static final int txtTerm=0x7f0600c7;
		public static final int txtTmBusy=0x7f0600c8;
		public static final int txtTmCon=0x7f0600c9;
		public static final int txtTmDis=0x7f0600ca;
		public static final int txtTmFailure=0x7f0600cb;
		public static final int vsgnTMCon=0x7f0600cc;
		public static final int vsgnTitle=0x7f0600cd;
	}
	
	  
	public static final class style {
		public static final int AppBaseTheme=0x7f080000;
		public static final int AppTheme=0x7f080001;
	}
	
}
