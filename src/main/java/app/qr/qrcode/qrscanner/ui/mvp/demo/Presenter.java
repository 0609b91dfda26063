/*
 * Connects the main screen's view to app logic through one shared presenter. Lifecycle calls
 * choose between the first-start dialog pager and the scan UI, billing and permission callbacks
 * update preferences and ads, and menu ids map to fragment switches. Every view action goes
 * through runOnView. A scan arrives through handleResult: it is copied to the clipboard if that is
 * enabled, may be written as an image file, is reformatted when it carries one of two payment-code
 * prefixes, and is stored as a QRModel with a recent location on an IO thread; the new row id then
 * opens either a web link or the detail screen. State shared across calls is the API level from
 * onCreate (read by initUi), the ad flag, and a flag set by the first-start storage permission
 * result that makes onResume rebuild the UI.
 */
package app.qr.qrcode.qrscanner.ui.mvp.demo;

import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Pair;
import android.util.Patterns;

import androidx.annotation.NonNull;

import app.qr.qrcode.qrscanner.R;
import app.qr.qrcode.qrscanner.data.database.DatabaseHolder;
import app.qr.qrcode.qrscanner.data.database.model.QRModel;
import app.qr.qrcode.qrscanner.ui.mvp.FragmentType;
import app.qr.qrcode.qrscanner.util.Constants;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.client.result.URIParsedResult;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.solovyev.android.checkout.Inventory;

/**
 * Implements the presenter side of MainContract: each public method is a call from the view,
 * turned into view calls or preference writes.
 */
public class Presenter extends BasePresenter<MainContract.View> {

    /**
     * Created lazily on the first getInstance call and never reset in this class, so the fields
     * below keep their values across attached views.
     */
    private static Presenter instance;
    /**
     * Set by onCreate and read by initUi to decide whether vector-resource compat must be switched
     * on.
     */
    private int apiLevel;
    /**
     * Written by setShouldAdShow, cleared by showAdIfNeeded each time it asks the view for an ad,
     * and reported by isShouldShowAd.
     */
    private boolean shouldShowAd;
    /**
     * Set once the storage permission result arrives on a first start; nothing here resets it, so
     * from then on every onResume calls initUi again.
     */
    private boolean permissionGranted;

    /**
     * The instance, new or existing, is attached to the view passed in, so callbacks reach the
     * current view.
     */
    public static Presenter getInstance(@NonNull MainContract.View view) {
        if (instance == null) {
            instance = new Presenter();
        }
        instance.attachView(view);
        return instance;
    }

    @Override
    public void onCreate(int apiLevel, boolean firstStart, boolean hasCameraPermission) {
        // Stored before initUi can run below, because initUi reads it.
        this.apiLevel = apiLevel;
        // The dialog pager is shown only on API 23+ on a first start without camera permission.
        // Otherwise "first_start" is cleared and the scan UI is built at once.
        if (apiLevel >= Build.VERSION_CODES.M && firstStart && !hasCameraPermission)
            runOnView(MainContract.View::initDialogPagerUI);
        else {
            runOnView(view -> view.saveBoolPrefs("first_start", false));
            initUi();
        }
        // Runs on both branches, after the pager or the scan UI has been set up.
        runOnView(MainContract.View::handleAppInvites);
    }

    @Override
    public void onResume(boolean hasPremium, boolean firstStart, boolean selectOnlyOnce, boolean hasCameraPermission, boolean hasLocationPermission, boolean shouldAdShow) {
        // Rebuilds the scan UI once the first-start storage permission flow has finished; see
        // permissionGranted.
        if (permissionGranted)
            initUi();
        // Premium users get the ad cleared, but showAdIfNeeded still runs right after with the
        // caller's flag.
        if (hasPremium)
            runOnView(MainContract.View::clearAd);
        showAdIfNeeded(shouldAdShow);
        // whichItem is a pager page index: 1 when camera permission is granted, 2 when location
        // permission is granted too. Without camera permission it stays 0 and no page is set.
        if (firstStart && selectOnlyOnce) {
            int whichItem;
            boolean hasToSet = false;
            if (hasCameraPermission) {
                whichItem = 1;
                if (hasLocationPermission) {
                    whichItem++;
                }
                hasToSet = true;
            } else {
                whichItem = 0;
            }
            if (hasToSet) {
                // A final copy is needed because whichItem is assigned in several places, and
                // lambdas may only capture effectively final locals.
                int finalWhichItem = whichItem;
                runOnView(view -> view.setDialogPagerItem(finalWhichItem));
                runOnView(view -> view.setPageIndicatorItem(finalWhichItem));
            }
            runOnView(view -> view.saveBoolPrefs("select_only_once", true));
        }
    }

    @Override
    public void billingCallback(Inventory.Products products) {
        // Looks up the product group under the "inapp" key; when billing reports it unsupported,
        // the method sets no premium and does not initialise ads.
        Inventory.Product iap = products.get("inapp");
        if (!iap.supported)
            return;

        // Premium is recorded when the has_premium preference already exists or the purchase
        // record shows "premium"; otherwise AdMob is initialised instead.
        runOnView(view -> {
            if (view.containsPrefs("has_premium") || iap.isPurchased("premium"))
                view.saveBoolPrefs("has_premium", true);
            else
                view.initAdMob();
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, boolean firstStart) {
        // Permission results outside the first start are ignored, as are request codes other than
        // the three cases below.
        if (firstStart) {
            switch (requestCode) {
                case Constants.ZBAR_CAMERA_PERMISSION:
                    // Camera and location results move the dialog pager to page 1 or 2 whether or
                    // not the permission was granted, since grantResults is not read for them.
                    runOnView(view -> view.setDialogPagerItem(1));
                    break;
                case Constants.LOCATIONS_PERMISSION:
                    runOnView(view -> view.setDialogPagerItem(2));
                    break;
                case Constants.EXTERNAL_STORAGE_PERMISSION:
                    // An interrupted request gives no results and counts as not granted.
                    if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
                        runOnView(view -> view.saveBoolPrefs(R.string.pref_save_to_gallery_key, false));
                    // The storage result ends the first-start flow: first_start is cleared, and
                    // permissionGranted makes the next onResume build the scan UI.
                    runOnView(view -> view.saveBoolPrefs("first_start", false));
                    permissionGranted = true;
                    runOnView(view -> view.saveDefaultBoolPrefs(R.string.pref_save_to_gallery_key, true));
                    break;
            }
        }
    }

    @Override
    public void handleResult(Pair<Result, byte[]> resultPair, boolean saveToGallery, boolean hasWriteStoragePermission, Location location, boolean isRussianLocale) {
        // Both steps receive the unformatted Result; resultPair.second holds the bytes that may be
        // written to a file or stored in the row.
        copyResultIfEnabled(resultPair.first);
        saveScanResult(resultPair.first, resultPair.second, saveToGallery, hasWriteStoragePermission, location, isRussianLocale);
    }

    @Override
    public void setShouldAdShow(boolean shouldAdShow) {
        this.shouldShowAd = shouldAdShow;
    }

    @Override
    public void loadAd(boolean instanceNull) {
        // The view's loadAd is called only when the caller reports instanceNull as false.
        if (!instanceNull)
            runOnView(MainContract.View::loadAd);
    }

    @Override
    public void retrievedAppInvites(String deepLink, String invitationDeepLink) {
        // deepLink must be non-null because equals is called on it; a match sets the default of
        // pref_premium_with_discount_key to true.
        if (deepLink.equals(invitationDeepLink))
            runOnView(view -> view.saveDefaultBoolPrefs(R.string.pref_premium_with_discount_key, true));
    }

    @Override
    public void showAdIfNeeded(boolean shouldAdShow) {
        // The flag is cleared before the ad is requested, so isShouldShowAd reports false until
        // setShouldAdShow sets it again.
        if (shouldAdShow) {
            shouldShowAd = false;
            runOnView(MainContract.View::showAd);
        }
    }

    @Override
    public boolean navItemSelected(int itemId) {
        // Returns true for the four items that swap fragments, and false for the gallery item,
        // which only asks the view to pick an image, and for any unknown id.
        switch (itemId) {
            case R.id.action_generate:
                runOnView(view -> view.switchFragment(FragmentType.GENERATE));
                return true;
            case R.id.action_history:
                runOnView(view -> view.switchFragment(FragmentType.HISTORY));
                return true;
            case R.id.action_scan:
                runOnView(view -> view.switchFragment(FragmentType.SCAN));
                return true;
            case R.id.action_gallery:
                runOnView(MainContract.View::pickImage);
                return false;
            case R.id.action_settings:
                runOnView(view -> view.switchFragment(FragmentType.SETTINGS));
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean isShouldShowAd() {
        return shouldShowAd;
    }

    @SuppressLint("CheckResult")
    private void saveScanResult(Result rawResult, byte[] payload, boolean saveToGallery, boolean hasWriteStoragePermission, Location lastLocation, boolean isRussianLocale) {
        // Stays null when gallery saving is off or write permission is missing; saveImageFile may
        // also return null.
        String imageFile = null;
        if (saveToGallery && hasWriteStoragePermission)
            imageFile = saveImageFile(payload);
        final long timestamp = rawResult.getTimestamp();
        // ZXing's ResultParser classifies the raw text; its type name and the barcode format name
        // are stored with the row.
        final ParsedResult parsedResult = ResultParser.parseResult(rawResult);
        String result = formatResultText(rawResult.getText(), isRussianLocale);
        String displayResult = parsedResult.getDisplayResult();
        // When formatResultText changed the text, the formatted text also becomes the display
        // text; otherwise ZXing's display form is kept. For example, a plain URL is unchanged, so
        // its parsed display result is used.
        if (!rawResult.getText().equals(result))
            displayResult = result;
        QRModel qrModel;
        // There are two row shapes. If gallery saving was wanted but no path came back, including
        // when write permission was missing, the image bytes go into the row. Otherwise the path
        // is stored, and that path is null whenever gallery saving is off.
        if (TextUtils.isEmpty(imageFile) && saveToGallery) {
            qrModel = new QRModel(timestamp, result,
                    displayResult,
                    parsedResult.getType().name(), rawResult.getBarcodeFormat().name(),
                    payload);
        } else {
            qrModel = new QRModel(timestamp, result,
                    displayResult,
                    parsedResult.getType().name(),
                    rawResult.getBarcodeFormat().name(), imageFile);
        }
        // Coordinates are attached only when the scan time is before the fix time plus
        // Constants.DIFFERENCE, both in epoch milliseconds. With a fix at time T, a scan at T +
        // DIFFERENCE or later gets no coordinates, and a null location leaves them unset.
        if (lastLocation != null && timestamp < lastLocation.getTime() + Constants.DIFFERENCE) {
            qrModel.setLatitude(lastLocation.getLatitude());
            qrModel.setLongitude(lastLocation.getLongitude());
        }
        // A final copy for the lambda, since qrModel is assigned in two branches.
        final QRModel finalQrModel = qrModel;
        // The insert runs on the IO scheduler, and its returned row id is delivered on the main
        // thread, where openSavedResult uses it to navigate.
        Observable.fromCallable(() -> DatabaseHolder.database().qrDao().saveQRModels(finalQrModel))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(id -> openSavedResult(rawResult, parsedResult, id));
    }

    @Override
    public void showError(final String message) {
        runOnView(view -> view.showError(message));
    }

    private String saveImageFile(byte[] payload) {
        // The file name is the current local time to the second, in the default locale, with a
        // .jpg suffix.
        String timeStamp = new SimpleDateFormat("dd.MM.yyyy_HH:mm:ss", Locale.getDefault()).format(new Date()) + ".jpg";
        // A one-element array lets the lambda below hand the File back, since a lambda cannot
        // assign a captured local.
        final File[] savedFile = new File[]{null};
        String state = Environment.getExternalStorageState();
        // Nothing is written unless external storage is mounted; in that case null is returned.
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            // Files go into a QRcode folder at the external storage root, created with any missing
            // parents.
            File mFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/QRcode");
            if (!mFolder.exists()) {
                mFolder.mkdirs();
            }
            runOnView(view -> {
                try {
                    // The view does the write; an IOException is only logged to Crashlytics, and
                    // the path stays null.
                    savedFile[0] = view.saveBytesToFile(mFolder, timeStamp, payload);
                } catch (IOException e) {
                    try {
                        FirebaseCrashlytics.getInstance().log(e.toString());
                    } catch (Exception ignored) {
                    }
                }
            });
        }
        // Returns the path string of the saved File, or null when nothing was saved.
        return savedFile[0] == null ? null : String.valueOf(savedFile[0]);
    }

    /**
     * Only the two payment-code prefixes are rewritten, and only on API 19+ in a Russian locale.
     * Any other text is returned as given.
     */
    private String formatResultText(String text, boolean isRussianLocale) {
        // The API level is read from the device here, not from the apiLevel field.
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        StringBuilder result = new StringBuilder();
        if (text.startsWith("PD4Nalog|CP1251|")) {
            if (currentapiVersion >= android.os.Build.VERSION_CODES.KITKAT && isRussianLocale) {
                try {
                    // ISO-8859-1 maps each char from 0 to 255 to exactly one byte, so this
                    // recovers the payload bytes when they had been read as Latin-1. Decoding
                    // those bytes as windows-1251 then gives the Cyrillic text, and any char above
                    // 255 becomes '?'.
                    byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
                    String[] strings = new String(bytes, "windows-1251").split("\\|");
                    // The first three fields and the last one are dropped. For a|b|c|d|e|f only d
                    // and e are kept, one per line, and empty fields are skipped. With fewer than
                    // four fields, or none kept, the text stays as given.
                    for (String line : Arrays.asList(strings).subList(3, strings.length - 1)) {
                        if (!line.isEmpty()) {
                            result.append(line).append("\n");
                        }
                    }
                    if (result.length() > 0)
                        text = result.toString();
                } catch (UnsupportedEncodingException | IllegalArgumentException ignored) {
                }
            }
            // Text with this prefix always returns here, so the ST00011 branch never sees it.
            return text;
        }
        if (text.startsWith("ST00011|")) {
            if (currentapiVersion >= android.os.Build.VERSION_CODES.KITKAT && isRussianLocale) {
                try {
                    // The same byte re-reading as in the branch above, before splitting on '|'.
                    byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
                    String[] strings = new String(bytes, "windows-1251").split("\\|");
                    // Codes with fewer than six fields skip the loop, and the text is returned as
                    // given.
                    if (strings.length >= 6) {
                        // Keys are lowercased here, and each field's key is lowercased the same
                        // way below, so matching ignores case.
                        String nameLine = "Name".toLowerCase();
                        String personalAccLine = "PersonalAcc".toLowerCase();
                        String bankNameLine = "BankName".toLowerCase();
                        String bankBICLine = "BIC".toLowerCase();
                        String correspAccLine = "CorrespAcc".toLowerCase();
                        String paymentSumLine = "Sum".toLowerCase();
                        String purposeLine = "Purpose".toLowerCase();
                        String INNLine = "PayeeINN".toLowerCase();
                        String payerINNLine = "PayerINN".toLowerCase();
                        String drawerStatusLine = "DrawerStatus".toLowerCase();
                        String KPPLine = "KPP".toLowerCase();
                        String KBKLine = "CBC".toLowerCase();
                        String OKTMOLine = "OKTMO".toLowerCase();
                        String PaytReasonLine = "PaytReason".toLowerCase();
                        String TaxPeriodLine = "TaxPeriod".toLowerCase();
                        String DocNumberLine = "DocNo".toLowerCase();
                        String DocDateLine = "DocDate".toLowerCase();
                        String TaxPaytKindLine = "TaxPaytKind".toLowerCase();
                        String LastNameLine = "LastName".toLowerCase();
                        String FirstNameLine = "FirstName".toLowerCase();
                        String MiddleNameLine = "MiddleName".toLowerCase();
                        String PayerAddressLine = "PayerAddress".toLowerCase();
                        String PersonalAccountLine = "PersonalAccount".toLowerCase();
                        String DocIdxLine = "DocIdx".toLowerCase();
                        String PensAccLine = "PensAcc".toLowerCase();
                        String ContractLine = "Contract".toLowerCase();
                        String PersAccLine = "PersAcc".toLowerCase();
                        String FlatLine = "Flat".toLowerCase();
                        String PhoneLine = "Phone".toLowerCase();
                        String payerIdTypeLine = "PayerldType".toLowerCase();
                        String payerIdNumLine = "PayerldNum".toLowerCase();
                        String ChildFIOLine = "ChildFio".toLowerCase();
                        String BirthDateLine = "BirthDate".toLowerCase();
                        String PaymTermLine = "PaymTerm".toLowerCase();
                        String PaymPeriodLine = "PaymPeriod".toLowerCase();
                        String CategoryLine = "Category".toLowerCase();
                        String ServiceNameLine = "ServiceName".toLowerCase();
                        String CounterIdLine = "Counterld".toLowerCase();
                        String CounterValLine = "CounterVal".toLowerCase();
                        String QuittIdLine = "Quittld".toLowerCase();
                        String QuittDateLine = "QuittDate".toLowerCase();
                        String InstNumLine = "InstNum".toLowerCase();
                        String ClassNumLine = "ClassNum".toLowerCase();
                        String SpecFioLine = "SpecFio".toLowerCase();
                        String AddAmountLine = "AddAmount".toLowerCase();
                        String RuleIdLine = "Ruleld".toLowerCase();
                        String ExecIdLine = "Execld".toLowerCase();
                        String RegTypeLine = "RegType".toLowerCase();
                        String UINLine = "UIN".toLowerCase();
                        String TechCodeLine = "TechCode".toLowerCase();
                        // Index 0 is the header field and is skipped. A known key gets its label,
                        // an unknown key gets none, and either way the value and a newline follow.
                        // For Name=Shop|Sum=1050, the output is the Name label with Shop, then the
                        // Sum label with 10.50.
                        for (int i = 1; i < strings.length; i++) {
                            // A field without '=' has no words[1], so the
                            // ArrayIndexOutOfBoundsException it raises ends the loop in the catch
                            // below.
                            String[] words = strings[i].split("=");
                            if (words[0].toLowerCase().equals(nameLine)) {
                                result.append("Наименование получателя платежа: ");
                            } else if (words[0].toLowerCase().equals(personalAccLine)) {
                                result.append("Номер счета получателя платежа: ");
                            } else if (words[0].toLowerCase().equals(bankNameLine)) {
                                result.append("Наименование банка получателя платежа: ");
                            } else if (words[0].toLowerCase().equals(bankBICLine)) {
                                result.append("БИК: ");
                            } else if (words[0].toLowerCase().equals(correspAccLine)) {
                                result.append("Номер кор./сч. банка получателя платежа: ");
                            } else if (words[0].toLowerCase().equals(paymentSumLine)) {
                                result.append("Сумма платежа: ");
                                // Sum is given in kopecks; the last two digits become the
                                // fraction. For "123456", d is 1234.56 and the output is "1
                                // 234.56"; "12" gives "0.12". A value that is not a number is
                                // kept as given. A value shorter than two chars throws
                                // StringIndexOutOfBoundsException, which the
                                // IndexOutOfBoundsException catch handles.
                                int count = words[1].length();
                                try {
                                    double d = Double.parseDouble(words[1].substring(0, count - 2) + "." + words[1].substring(count - 2, count));
                                    // The grouping comma in the pattern sets groups of three
                                    // digits; the symbols swap in '.' and a space, so the output
                                    // does not follow the locale.
                                    DecimalFormat myFormatter = new DecimalFormat(",###,##0.00");
                                    DecimalFormatSymbols symbols = myFormatter.getDecimalFormatSymbols();
                                    symbols.setDecimalSeparator('.');
                                    symbols.setGroupingSeparator(' ');
                                    myFormatter.setDecimalFormatSymbols(symbols);
                                    String moneyString = myFormatter.format(d);
                                    result.append(moneyString);
                                } catch (NumberFormatException e) {
                                    result.append(words[1]);
                                }
                                result.append("\n");
                                // continue skips the shared value append at the end of the loop,
                                // because the sum has already been written.
                                continue;
                            } else if (words[0].toLowerCase().equals(purposeLine)) {
                                result.append("Наименование платежа (назначение): ");
                            } else if (words[0].toLowerCase().equals(INNLine)) {
                                result.append("ИНН получателя платежа: ");
                            } else if (words[0].toLowerCase().equals(payerINNLine)) {
                                result.append("ИНН плательщика: ");
                            } else if (words[0].toLowerCase().equals(drawerStatusLine)) {
                                result.append("Статус составителя документа: ");
                            } else if (words[0].toLowerCase().equals(KPPLine)) {
                                result.append("КПП получателя платежа: ");
                            } else if (words[0].toLowerCase().equals(KBKLine)) {
                                result.append("КБК: ");
                            } else if (words[0].toLowerCase().equals(OKTMOLine)) {
                                result.append("Общероссийский классификатор территорий муниципальных образований (ОКТМО): ");
                            } else if (words[0].toLowerCase().equals(PaytReasonLine)) {
                                result.append("Основание налогового платежа: ");
                            } else if (words[0].toLowerCase().equals(TaxPeriodLine)) {
                                result.append("Налоговый период: ");
                            } else if (words[0].toLowerCase().equals(DocNumberLine)) {
                                result.append("Номер документа: ");
                            } else if (words[0].toLowerCase().equals(DocDateLine)) {
                                result.append("Дата документа: ");
                            } else if (words[0].toLowerCase().equals(TaxPaytKindLine)) {
                                result.append("Тип платежа: ");
                            } else if (words[0].toLowerCase().equals(LastNameLine)) {
                                result.append("Фамилия плательщика: ");
                            } else if (words[0].toLowerCase().equals(FirstNameLine)) {
                                result.append("Имя плательщика: ");
                            } else if (words[0].toLowerCase().equals(MiddleNameLine)) {
                                result.append("Отчество плательщика: ");
                            } else if (words[0].toLowerCase().equals(PayerAddressLine)) {
                                result.append("Адрес плательщика: ");
                            } else if (words[0].toLowerCase().equals(PersonalAccountLine)) {
                                result.append("Лицевой счет бюджетного получателя: ");
                            } else if (words[0].toLowerCase().equals(DocIdxLine)) {
                                result.append("Индекс платежного документа: ");
                            } else if (words[0].toLowerCase().equals(PensAccLine)) {
                                result.append("No лицевого счета в системе персонифицированного учета в ПФР - СНИЛС: ");
                            } else if (words[0].toLowerCase().equals(ContractLine)) {
                                result.append("Номер договора: ");
                            } else if (words[0].toLowerCase().equals(PersAccLine)) {
                                result.append("Номер лицевого счета плательщика в организации (в системе учета ПУ): ");
                            } else if (words[0].toLowerCase().equals(FlatLine)) {
                                result.append("Номер квартиры: ");
                            } else if (words[0].toLowerCase().equals(PhoneLine)) {
                                result.append("Номер телефона: ");
                            } else if (words[0].toLowerCase().equals(payerIdTypeLine)) {
                                result.append("Вид ДУЛ плательщика: ");
                            } else if (words[0].toLowerCase().equals(payerIdNumLine)) {
                                result.append("Номер ДУЛ плательщика: ");
                            } else if (words[0].toLowerCase().equals(ChildFIOLine)) {
                                result.append("Ф.И.О. ребенка/учащегося: ");
                            } else if (words[0].toLowerCase().equals(BirthDateLine)) {
                                result.append("Дата рождения: ");
                            } else if (words[0].toLowerCase().equals(PaymTermLine)) {
                                result.append("Срок платежа/дата выставления счета: ");
                            } else if (words[0].toLowerCase().equals(PaymPeriodLine)) {
                                result.append("Период оплаты: ");
                            } else if (words[0].toLowerCase().equals(CategoryLine)) {
                                result.append("Вид платежа: ");
                            } else if (words[0].toLowerCase().equals(ServiceNameLine)) {
                                result.append("Код услуги/название прибора учета: ");
                            } else if (words[0].toLowerCase().equals(CounterIdLine)) {
                                result.append("Номер прибора учета: ");
                            } else if (words[0].toLowerCase().equals(CounterValLine)) {
                                result.append("Показание прибора учета: ");
                            } else if (words[0].toLowerCase().equals(QuittIdLine)) {
                                result.append("Номер извещения, начисления, счета: ");
                            } else if (words[0].toLowerCase().equals(QuittDateLine)) {
                                result.append("Дата извещения/начисления/счета/постановления (для ГИБДД): ");
                            } else if (words[0].toLowerCase().equals(InstNumLine)) {
                                result.append("Номер учреждения (образовательного, медицинского): ");
                            } else if (words[0].toLowerCase().equals(ClassNumLine)) {
                                result.append("Номер группы детсада/класса школы: ");
                            } else if (words[0].toLowerCase().equals(SpecFioLine)) {
                                result.append("ФИО преподавателя, специалиста, оказывающего услугу: ");
                            } else if (words[0].toLowerCase().equals(AddAmountLine)) {
                                result.append("Сумма страховки/дополнительной услуги/Сумма пени (в копейках): ");
                            } else if (words[0].toLowerCase().equals(RuleIdLine)) {
                                result.append("Номер постановления (для ГИБДД): ");
                            } else if (words[0].toLowerCase().equals(ExecIdLine)) {
                                result.append("Номер исполнительного производства: ");
                            } else if (words[0].toLowerCase().equals(RegTypeLine)) {
                                result.append("Код вида платежа (например, для платежей в адрес Росреестра): ");
                            } else if (words[0].toLowerCase().equals(UINLine)) {
                                result.append("Уникальный идентификатор начисления: ");
                            } else if (words[0].toLowerCase().equals(TechCodeLine)) {
                                result.append("Технический код, рекомендуемый для заполнения поставщиком услуг. Может использоваться принимающей организацией для вызова соответствующей обрабатывающей ИТ-системы.: ");
                            }
                            // Every branch except Sum ends here. The value is the text between the
                            // first and any second '=', so anything after a second '=' is dropped.
                            result.append(words[1]);
                            result.append("\n");
                        }
                    }
                    // With six or more fields, the loop appends at least a newline per field, so
                    // the formatted text is returned.
                    return result.length() > 0 ? result.toString() : text;
                } catch (UnsupportedEncodingException ignored) {
                } catch (IndexOutOfBoundsException e) {
                    if (result.length() > 0)
                        text = result.toString();
                }
            }
        } else if (!TextUtils.isEmpty(result.toString()))
            return "";
        // Reached for text with neither prefix, for ST00011 below API 19 or outside a Russian
        // locale, and after either ST00011 exception.
        return text;
    }

    private void copyResultIfEnabled(Result rawResult) {
        runOnView(view -> {
            // The clipboard preference defaults to on when unset.
            if (view.getDefaultBooleanPrefs(view.getString(
                    R.string.pref_copy_to_clipboard_key), true))
                view.copyToClipboard(rawResult);
        });
    }

    private void openSavedResult(Result rawResult, ParsedResult parsedResult, Long id) throws Exception {
        // The raw scan text, not the formatted one, is passed on, so the URL check sees exactly
        // what was scanned.
        String text = rawResult.getText();
        openResult(text, parsedResult, id);
    }

    private void openResult(String result, ParsedResult parsedResult, Long id) {
        runOnView(view -> {
            // Opening a website is off by default. Only a URIParsedResult whose text fully matches
            // Patterns.WEB_URL goes to a view intent; any other case opens the detail screen for
            // the new row id.
            if (view.getDefaultBooleanPrefs(view.getString(R.string.pref_open_website_key), false)) {
                if (parsedResult instanceof URIParsedResult
                        && Patterns.WEB_URL.matcher(result).matches())
                    view.startViewIntent(result);
                else
                    view.navigateToDetail(id);
            } else
                view.navigateToDetail(id);
        });
    }

    private void initUi() {
        // Vector-from-resources compat is switched on before the scan UI is built, and only below
        // API 21.
        if (apiLevel < Build.VERSION_CODES.LOLLIPOP)
            runOnView(MainContract.View::setCompatVectorFromResourcesEnabled);
        // The scan UI is built first, then the scan fragment is shown, then billing starts; this
        // method can run from onCreate and again from onResume.
        runOnView(MainContract.View::initScanUI);
        runOnView(MainContract.View::showScanFragment);
        runOnView(MainContract.View::initBilling);
    }
}
