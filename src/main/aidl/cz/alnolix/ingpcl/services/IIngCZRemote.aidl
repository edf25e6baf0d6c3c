package cz.alnolix.ingpcl.services;

/** What IngCZService offers other apps (implemented by IngCZService.IngRemoteBinder). */
interface IIngCZRemote {
	int login(String packagename, String pass);
	int status(String packagename);
	int pay(String packagename, String amount, String currency);
	int payInvoice(String packagename, String amount, String currency, String varSymbol);
	int verifySgn(String packagename, int id, boolean verified);
	String payState(String packagename, int id);
	String duplicatePrint(String packagename, int id);
	int callRLM(String packagename);
	int setPrinterSettings(String packagename, int charsPerRow, String endOfLine);
	String getToken(String packagename);
	String getSupportedCurrencies(String packagename);
	String doClosure(String packagename);
	int startTermInit(String packagename);
	int logout(String packagename);
}
