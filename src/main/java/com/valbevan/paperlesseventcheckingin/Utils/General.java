/*
 * Static and instance helpers for external-storage files, barcode digits, date formatting and
 * hashing. Storage helpers report failure by setting the error flag and a message key on a
 * ProcessingResult rather than by throwing. copyWWWAssets first calls createDirectory for the peci
 * folder, then streams each eligible asset through copyAssetFiles and returns the first failing
 * result. expandUPC builds a 12-digit string whose first 11 digits suit getCheckDigit, and
 * getSha256Hash relies on bin2hex to render its digest.
 */
package com.valbevan.paperlesseventcheckingin.Utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class General {

    /**
     * Chunk size for copyAssetFiles, so a 2500-byte asset is written as 1024, 1024 and then 452
     * bytes.
     */
    private final static int BUFFER_SIZE = 1024;

    /**
     * Writes only the count each read returns, so a short final chunk adds no stale bytes, and
     * stops when read gives -1. It then closes the input and flushes before closing the output.
     * Any exception yields a result flagged with msg_copying_files; otherwise the result is
     * returned as constructed.
     */
    private static ProcessingResult copyAssetFiles(InputStream assetsFileInputStream, OutputStream fileOutputStream) {
        ProcessingResult processingResult = new ProcessingResult();
        try {
            int read;
            byte[] buffer = new byte[BUFFER_SIZE];
            while ((read = assetsFileInputStream.read(buffer)) != -1) {
                fileOutputStream.write(buffer, 0, read);
            }
            assetsFileInputStream.close();
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (IOException | NullPointerException e) {
            processingResult.setHasError(true);
            processingResult.setErrorMessage("msg_copying_files");
        } catch (Exception e) {
            processingResult.setHasError(true);
            processingResult.setErrorMessage("msg_copying_files");
        }
        return processingResult;
    }

    /**
     * Creates the directory and any missing parents under the external storage root. An existing
     * directory counts as success. Unmounted storage, a false from mkdirs (as when a plain file
     * already has that path) or an exception sets the error.
     */
    public ProcessingResult createDirectory(String directoryName) {
        ProcessingResult processingResult = new ProcessingResult();
        /* check if external storage is available */
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File f = new File(Environment.getExternalStorageDirectory() + "/" + directoryName);
            if (!f.isDirectory()) {
                try {
                    if (!f.mkdirs()) {
                        processingResult.setHasError(true);
                        processingResult.setErrorMessage("msg_error_creating_directory");
                    }
                } catch (Exception e) {
                    processingResult.setHasError(true);
                    processingResult.setErrorMessage("msg_error_creating_directory");
                }
            }
        } else {
            processingResult.setHasError(true);
            processingResult.setErrorMessage("msg_error_storage");
        }
        return processingResult;
    }

    /**
     * Copies each top-level entry of the peci asset folder to the same name under external peci,
     * skipping entries named css or js in any case. FileOutputStream truncates, so existing files
     * are overwritten, and the loop returns at the first failed copy.
     */
    public ProcessingResult copyWWWAssets(Context context) {
        ProcessingResult processingResult = createDirectory("peci");
        if (processingResult.hasError()) {
            return processingResult;
        }
        AssetManager assetManager = context.getAssets();
        /* check if external storage is available */
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            try {
                final String[] filesToCopy = assetManager.list("peci");
                for (int i = 0; i < filesToCopy.length; i++) {
                    if (!filesToCopy[i].equalsIgnoreCase("css") && !filesToCopy[i].equalsIgnoreCase("js")) {
                        processingResult = copyAssetFiles(assetManager.open("peci/" + filesToCopy[i]), new FileOutputStream(Environment.getExternalStorageDirectory() + "/peci/" + filesToCopy[i]));
                        if (processingResult.hasError()) {
                            return processingResult;
                        }
                    }
                }
            } catch (Exception e) {
                // Failures in listing, opening or creating a stream all report
                // msg_error_creating_directory.
                processingResult.setHasError(true);
                processingResult.setErrorMessage("msg_error_creating_directory");
            }
        } else {
            processingResult.setHasError(true);
            processingResult.setErrorMessage("msg_error_storage");
        }
        return processingResult;
    }

    /**
     * True only when storage is mounted and the path is an existing directory; a plain file of
     * that name gives false.
     */
    public boolean existDirectory(String directoryName) {
        boolean returnValue = false;
        /* check if external storage is available */
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File f = new File(Environment.getExternalStorageDirectory() + "/" + directoryName);
            if (f.isDirectory()) {
                returnValue = true;
            }
        }
        return returnValue;
    }

    /**
     * Reads the characters at indices 1 to 7 (index 0 is ignored and a leading 0 is always
     * emitted) and lays them out by the digit at index 6. For example, 04252614 has 1 at index 6,
     * giving 042100005264. Input shorter than 8 characters makes substring throw, and a non-digit
     * at index 6 makes parseInt throw.
     */
    public String expandUPC(String barcode){
        String returnValue = "";
        String prefix = barcode.substring(1,2);
        String manufacturerCode = barcode.substring(2,3);
        String manufacturerNumber = barcode.substring(3,4);
        String itemNumber = barcode.substring(4,5);
        String itemNumber2 = barcode.substring(5,6);
        String manufacturerCode2 = barcode.substring(6,7);
        String checkDigit = barcode.substring(7,8);

        // Codes 0-2 insert the code digit and four zeros after index 2. Codes 3 and 4 insert five
        // zeros after index 3 or 4. Codes 5-9 put four zeros and the code digit just before the
        // check digit, and every case yields 12 characters.
        switch(Integer.parseInt(manufacturerCode2)){
            case 0:
                returnValue = "0"+prefix+manufacturerCode+"00000"+manufacturerNumber+itemNumber+itemNumber2+checkDigit;
                break;
            case 1:
                returnValue = "0"+prefix+manufacturerCode+"10000"+manufacturerNumber+itemNumber+itemNumber2+checkDigit;
                break;
            case 2:
                returnValue = "0"+prefix+manufacturerCode+"20000"+manufacturerNumber+itemNumber+itemNumber2+checkDigit;
                break;
            case 3:
                returnValue = "0"+prefix+manufacturerCode+manufacturerNumber+"00000"+itemNumber+itemNumber2+checkDigit;
                break;
            case 4:
                returnValue = "0"+prefix+manufacturerCode+manufacturerNumber+itemNumber+"00000"+itemNumber2+checkDigit;
                break;
            case 5:
                returnValue = "0"+prefix+manufacturerCode+manufacturerNumber+itemNumber+itemNumber2+"00005"+checkDigit;
                break;
            case 6:
                returnValue = "0"+prefix+manufacturerCode+manufacturerNumber+itemNumber+itemNumber2+"00006"+checkDigit;
                break;
            case 7:
                returnValue = "0"+prefix+manufacturerCode+manufacturerNumber+itemNumber+itemNumber2+"00007"+checkDigit;
                break;
            case 8:
                returnValue = "0"+prefix+manufacturerCode+manufacturerNumber+itemNumber+itemNumber2+"00008"+checkDigit;
                break;
            case 9:
                returnValue = "0"+prefix+manufacturerCode+manufacturerNumber+itemNumber+itemNumber2+"00009"+checkDigit;
                break;
        }

        return returnValue;
    }

    /**
     * Triples the sum of the digits at indices 0,2,…,10, adds the digits at 1,3,…,9, and returns
     * the amount that lifts the total to a multiple of 10. For 04210000526: (0+2+0+0+5+6)*3 = 39,
     * plus 4+1+0+0+2 = 7, gives 46, so the result is 4. The method needs 11 leading digits and
     * ignores anything after them.
     */
    public String getCheckDigit(String expandedCode) {
        String returnValue = "";
        int Odd = (  Integer.parseInt(expandedCode.substring(0, 1)) +

                Integer.parseInt(expandedCode.substring(2, 3)) +
                Integer.parseInt(expandedCode.substring(4, 5)) +
                Integer.parseInt(expandedCode.substring(6, 7)) +
                Integer.parseInt(expandedCode.substring(8, 9)) +
                Integer.parseInt(expandedCode.substring(10, 11))
        )*3;
        int Even = (
                Integer.parseInt(expandedCode.substring(1, 2)) +
                Integer.parseInt(expandedCode.substring(3, 4)) +
                Integer.parseInt(expandedCode.substring(5, 6)) +
                Integer.parseInt(expandedCode.substring(7, 8)) +
                Integer.parseInt(expandedCode.substring(9, 10))
        );
        String value = Odd+Even+"";

        // This is the last decimal digit of the sum; a digit of 0 yields 0 rather than 10.
        int closestMultiplier = Integer.parseInt(value.substring(value.length()-1, value.length()));

        returnValue = (closestMultiplier == 0? 0 : 10-closestMultiplier) + "";

        return returnValue;
    }

    /**
     * Uses the default time zone and locale; an invalid pattern makes the SimpleDateFormat
     * constructor throw.
     */
    public static String getDate(long milliSeconds, String dateFormat) {
        // Create a DateFormatter object for displaying date in specified format.
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
        // Create a calendar object that will convert the date and time value in milliseconds to date.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());
    }

    /**
     * Hashes the bytes in the platform default charset and returns 64 lowercase hex characters.
     * Any exception is swallowed and yields null, including a null input, or a null digest when no
     * SHA-256 provider exists.
     */
    public String getSha256Hash(String input){
        String returnValue = null;

        try{
            MessageDigest digest = null;
            try {
                digest = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }

            digest.reset();
            returnValue = bin2hex(digest.digest(input.getBytes()));
        }
        catch(Exception ex){

        }

        return returnValue;
    }

    /**
     * Masking with 0xFF keeps negative bytes to two digits (-1 becomes ff), so the output is twice
     * the input length.
     */
    static String bin2hex(byte[] data) {
        StringBuilder hex = new StringBuilder(data.length * 2);
        for (byte b : data)
            hex.append(String.format("%02x", b & 0xFF));
        return hex.toString();
    }

}
