/*
 * Extension helpers for a QR scanner. The largest, checkForPayments, turns scanned payment text of
 * two prefixed "|"-separated formats into readable lines with Russian labels, and gives an empty
 * string for anything else. The others copy text to the system clipboard, report EditText edits as
 * plain strings, rebuild a Location from three SharedPreferences keys, wrap a Bitmap's pixels for
 * ZXing decoding, and encode a Bitmap as PNG bytes after an optional downscale. The functions
 * share no state and can be called in any order.
 */
package app.qr.qrcode.qrscanner.util

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.location.Location
import android.os.Build
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import java.io.ByteArrayOutputStream
import java.io.UnsupportedEncodingException
import java.text.DecimalFormat
import java.util.Locale

/**
 * Returns readable text for the two payment formats, the raw input when parsing fails partway, or
 * "" when the text matches neither prefix. Callers can therefore treat an empty result as "not a
 * payment".
 */
fun String.checkForPayments(): String {
    val decodedText: String
    val stringBuilder = StringBuilder()
    // Both branches also require KitKat or later. On older devices the code falls through to the
    // final return, so it gives "" just as it does for unknown text.
    val sdk = Build.VERSION.SDK_INT
    if(this.startsWith("PD4Nalog|CP1251|") && sdk >= Build.VERSION_CODES.KITKAT) {// Tax payment format: "|"-separated fields, the first three are skipped
        try {
            // Encodes the characters back to bytes one-to-one as ISO-8859-1 and reads those bytes
            // as UTF-8. This repairs text whose UTF-8 bytes were decoded as Latin-1 somewhere
            // upstream.
            decodedText = this.toByteArray(Charsets.ISO_8859_1).toString(Charsets.UTF_8)
            val fields = decodedText.split(Regex("\\|"))
            // Skips the first three fields and the last one, and drops empty fields. For example,
            // "PD4Nalog|CP1251|x|A||B|end" gives "A\nB\n". With fewer than four fields the
            // text is returned as given.
            for (item in fields.subList(3, fields.size - 1))
                if (item.isNotEmpty())
                    stringBuilder.append("$item\n")
            return stringBuilder.toString()
        } catch(e: UnsupportedEncodingException) { }
        catch(e: IllegalArgumentException) { }
        return this
    } else if(this.startsWith("ST00011|") && sdk >= Build.VERSION_CODES.KITKAT) {// Payment format: "|"-separated Key=Value fields
        try {
            decodedText = this.toByteArray(Charsets.ISO_8859_1).toString(Charsets.UTF_8)
            val fields = decodedText.split(Regex("\\|"))
            // With fewer than six fields nothing is appended, so the return below gives "", not
            // the input.
            if(fields.size >= 6) {
                // Starts at 1 so the "ST00011" header field is not treated as a Key=Value pair.
                for (i in 1 until fields.size) {
                    // Only pair[1] is used, so a value that itself contains "=" loses everything
                    // after its first "=": "Purpose=a=b" yields "a". A field with no "=" makes
                    // pair[1] throw IndexOutOfBoundsException, which ends parsing.
                    val pair = fields[i].split(Regex("="))
                    // Keys are matched case-insensitively using the root locale. An unrecognised
                    // key gets no label, but its value is still appended below on its own line.
                    when (pair[0].lowercase(Locale.ROOT)) {
                        "Name".lowercase(Locale.ROOT) -> stringBuilder.append("Наименование получателя платежа: ")
                        "PersonalAcc".lowercase(Locale.ROOT) -> stringBuilder.append("Номер счета получателя платежа: ")
                        "BankName".lowercase(Locale.ROOT) -> stringBuilder.append("Наименование банка получателя платежа: ")
                        "BIC".lowercase(Locale.ROOT) -> stringBuilder.append("БИК: ")
                        "CorrespAcc".lowercase(Locale.ROOT) -> stringBuilder.append("Номер кор./сч. банка получателя платежа: ")
                        "Sum".lowercase(Locale.ROOT) -> {
                            // A two-digit sum such as "50" becomes ".50", which parses as 0.5 and
                            // prints as "0.50".
                            stringBuilder.append("Сумма платежа: ")
                            // Insert a decimal point before the last two digits
                            try {
                                // Always prints exactly two decimals, at least one integer digit,
                                // and groups thousands with a space, whatever the default locale
                                // is.
                                val formatter = DecimalFormat(",###,##0.00")
                                val symbols = formatter.decimalFormatSymbols
                                symbols.decimalSeparator = '.'
                                symbols.groupingSeparator = ' '
                                formatter.decimalFormatSymbols = symbols
                                // Sum is in kopecks: a dot goes before the last two digits, so
                                // "123456" becomes 1234.56 and prints as "1 234.56". A value that
                                // is not a number is kept as given. A value shorter than two
                                // characters throws StringIndexOutOfBoundsException, which the
                                // outer IndexOutOfBoundsException handler catches.
                                stringBuilder.append(formatter.format(("${pair[1].substring(0, pair[1].length - 2)}.${pair[1].substring(pair[1].length - 2, pair[1].length)}".toDouble())))
                                stringBuilder.append("\n")
                            } catch (ignored: NumberFormatException) {
                                stringBuilder.append(pair[1])
                                stringBuilder.append("\n")
                            }
                            // Skips the generic value append below, because the formatted sum has
                            // already been written with its newline.
                            continue
                        }
                        "Purpose".lowercase(Locale.ROOT) -> stringBuilder.append("Наименование платежа (назначение): ")
                        "PayeeINN".lowercase(Locale.ROOT) -> stringBuilder.append("ИНН получателя платежа: ")
                        "PayerINN".lowercase(Locale.ROOT) -> stringBuilder.append("ИНН плательщика: ")
                        "DrawerStatus".lowercase(Locale.ROOT) -> stringBuilder.append("Статус составителя документа: ")
                        "KPP".lowercase(Locale.ROOT) -> stringBuilder.append("КПП получателя платежа: ")
                        "CBC".lowercase(Locale.ROOT) -> stringBuilder.append("КБК: ")
                        "OKTMO".lowercase(Locale.ROOT) -> stringBuilder.append("Общероссийский классификатор территорий муниципальных образований (ОКТМО): ")
                        "PaytReason".lowercase(Locale.ROOT) -> stringBuilder.append("Основание налогового платежа: ")
                        "TaxPeriod".lowercase(Locale.ROOT) -> stringBuilder.append("Налоговый период: ")
                        "DocNo".lowercase(Locale.ROOT) -> stringBuilder.append("Номер документа: ")
                        "DocDate".lowercase(Locale.ROOT) -> stringBuilder.append("Дата документа: ")
                        "TaxPaytKind".lowercase(Locale.ROOT) -> stringBuilder.append("Тип платежа: ")
                        "LastName".lowercase(Locale.ROOT) -> stringBuilder.append("Фамилия плательщика: ")
                        "FirstName".lowercase(Locale.ROOT) -> stringBuilder.append("Имя плательщика: ")
                        "MiddleName".lowercase(Locale.ROOT) -> stringBuilder.append("Отчество плательщика: ")
                        "PayerAddress".lowercase(Locale.ROOT) -> stringBuilder.append("Адрес плательщика: ")
                        "PersonalAccount".lowercase(Locale.ROOT) -> stringBuilder.append("Лицевой счет бюджетного получателя: ")
                        "DocIdx".lowercase(Locale.ROOT) -> stringBuilder.append("Индекс платежного документа: ")
                        "PensAcc".lowercase(Locale.ROOT) -> stringBuilder.append("No лицевого счета в системе персонифицированного учета в ПФР - СНИЛС: ")
                        "Contract".lowercase(Locale.ROOT) -> stringBuilder.append("Номер договора: ")
                        "PersAcc".lowercase(Locale.ROOT) -> stringBuilder.append("Номер лицевого счета плательщика в организации (в системе учета ПУ): ")
                        "Flat".lowercase(Locale.ROOT) -> stringBuilder.append("Номер квартиры: ")
                        "Phone".lowercase(Locale.ROOT) -> stringBuilder.append("Номер телефона: ")
                        "PayerldType".lowercase(Locale.ROOT) -> stringBuilder.append("Вид ДУЛ плательщика: ")
                        "PayerldNum".lowercase(Locale.ROOT) -> stringBuilder.append("Номер ДУЛ плательщика: ")
                        "ChildFio".lowercase(Locale.ROOT) -> stringBuilder.append("Ф.И.О. ребенка/учащегося: ")
                        "BirthDate".lowercase(Locale.ROOT) -> stringBuilder.append("Дата рождения: ")
                        "PaymTerm".lowercase(Locale.ROOT) -> stringBuilder.append("Срок платежа/дата выставления счета: ")
                        "PaymPeriod".lowercase(Locale.ROOT) -> stringBuilder.append("Период оплаты: ")
                        "Category".lowercase(Locale.ROOT) -> stringBuilder.append("Вид платежа: ")
                        "ServiceName".lowercase(Locale.ROOT) -> stringBuilder.append("Код услуги/название прибора учета: ")
                        "Counterld".lowercase(Locale.ROOT) -> stringBuilder.append("Номер прибора учета: ")
                        "CounterVal".lowercase(Locale.ROOT) -> stringBuilder.append("Показание прибора учета: ")
                        "Quittld".lowercase(Locale.ROOT) -> stringBuilder.append("Номер извещения, начисления, счета: ")
                        "QuittDate".lowercase(Locale.ROOT) -> stringBuilder.append("Дата извещения/начисления/счета/постановления (для ГИБДД): ")
                        "InstNum".lowercase(Locale.ROOT) -> stringBuilder.append("Номер учреждения (образовательного, медицинского): ")
                        "ClassNum".lowercase(Locale.ROOT) -> stringBuilder.append("Номер группы детсада/класса школы: ")
                        "SpecFio".lowercase(Locale.ROOT) -> stringBuilder.append("ФИО преподавателя, специалиста, оказывающего услугу: ")
                        "AddAmount".lowercase(Locale.ROOT) -> stringBuilder.append("Сумма страховки/дополнительной услуги/Сумма пени (в копейках): ")
                        "Ruleld".lowercase(Locale.ROOT) -> stringBuilder.append("Номер постановления (для ГИБДД): ")
                        "Execld".lowercase(Locale.ROOT) -> stringBuilder.append("Номер исполнительного производства: ")
                        "RegType".lowercase(Locale.ROOT) -> stringBuilder.append("Код вида платежа (например, для платежей в адрес Росреестра): ")
                        "UIN".lowercase(Locale.ROOT) -> stringBuilder.append("Уникальный идентификатор начисления: ")
                        "TechCode".lowercase(Locale.ROOT) -> stringBuilder.append("Технический код, рекомендуемый для заполнения поставщиком услуг. Может использоваться принимающей организацией для вызова соответствующей обрабатывающей ИТ-системы: ")
                    }
                    // Appends the raw value after the label written above, so each recognised
                    // field becomes one "Label: value" line.
                    stringBuilder.append("${pair[1]}\n")
                }
            }
            // Reached after a complete pass, or with an empty result when there were too few
            // fields.
            return stringBuilder.toString()
        } catch(e: UnsupportedEncodingException) { }
        catch(e: IndexOutOfBoundsException) { if (stringBuilder.isNotEmpty()) return stringBuilder.toString() }
        // Reached only when parsing failed before anything was collected. The caller then gets the
        // original scanned text back.
        return this
    }
    // Text with neither payment prefix, or any text on a pre-KitKat device.
    return ""
}

/**
 * Places this string on the system clipboard as plain text labelled "Clipboard".
 */
fun String.copyStringToClipboard(context: Context) {
    // The cast is nullable, so if no clipboard service is available the safe call below does
    // nothing.
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
    val clip = ClipData.newPlainText("Clipboard", this)
    clipboard?.setPrimaryClip(clip)
}

/**
 * Each call registers a new watcher that is never returned, so it cannot be removed. Calling this
 * twice on one field runs both actions on every edit.
 */
fun EditText.customAfterTextChanged(action: (String) -> Unit) {
    this.addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(editable: Editable?) {
            // Passes the whole current text after each change. A null Editable skips the action
            // instead of passing an empty string.
            action(editable?.toString() ?: return)
        }

        // Only the after-change hook is used; the other two TextWatcher callbacks are left empty.
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }
    })
}

/**
 * Builds a Location from the "latitude", "longitude" and "time" preferences. Any missing key reads
 * as 0, so an unsaved location comes back as 0,0 at time 0, which cannot be told apart from a real
 * saved zero.
 */
fun SharedPreferences.getSavedLocation(): Location {
    val latitude = getFloat("latitude", 0.0f)
    val longitude = getFloat("longitude", 0.0f)
    val time = getLong("time", 0)

    // Only latitude, longitude and time are filled in; every other Location property keeps its
    // default.
    return Location("").apply {
        this.latitude = latitude.toDouble()
        this.longitude = longitude.toDouble()
        this.time = time
    }
}

/**
 * Prepares this bitmap for ZXing readers. The pixels are copied out, converted to luminance, and
 * then thresholded by the binarizer.
 */
fun Bitmap.toBinaryBitmap(): BinaryBitmap {
    // Holds one ARGB int per pixel, so a 1000 x 1000 bitmap needs one million ints.
    val intArray = IntArray(width * height)
    // The stride equals the width, so rows are packed with no padding, which is the layout
    // RGBLuminanceSource expects.
    this.getPixels(intArray, 0, width, 0, 0, width, height)
    val source = RGBLuminanceSource(width, height, intArray)
    return BinaryBitmap(HybridBinarizer(source))
}

/**
 * Produces PNG bytes for this bitmap. Large images are first scaled down through Glide, and any
 * failure in that step falls back to the unscaled original.
 */
fun Bitmap.toCompressedBytes(context: Context): ByteArray {
    var correctedBitmap = this
    // Resizing happens only when either side exceeds IMAGE_SIZE pixels. Smaller bitmaps are
    // compressed as they are.
    if (this.height > Constants.IMAGE_SIZE || this.width > Constants.IMAGE_SIZE) {
        correctedBitmap = try {
            // submit().get() blocks the calling thread until Glide finishes. If Glide throws, the
            // catch below keeps the original bitmap instead.
            Glide.with(context).asBitmap().load(correctedBitmap).apply(RequestOptions().override(Constants.IMAGE_SIZE)).submit().get()
        } catch (e: Exception) {
            this
        }
    }
    val stream = ByteArrayOutputStream()
    // PNG is lossless, so the quality value 100 has no effect on the output; the byte size depends
    // only on the pixel data and the bitmap's dimensions.
    correctedBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
    return stream.toByteArray()
}
