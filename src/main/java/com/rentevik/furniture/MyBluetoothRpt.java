/*
 * Turns a JSON report layout and a JSON data document into one printer command string. gePrnCmdStr
 * parses both, sets the shared resolution fields, then hands each entry of the layout's "obj"
 * array to printBand, which dispatches header, data and footer bands. Each band method sends its
 * objects through printObject into a buffer while summing the extra height they report. It then
 * writes a "!" line with left offset, resolution and total height, the buffered commands, and
 * "PRINT". Square-bracket placeholders in object text are filled from data rows by replaceField,
 * and the lazily created shared instance keeps DPIX between calls.
 */
package com.rentevik.furniture;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyBluetoothRpt {
    /**
     * The single instance returned by instance(); it stays null until the first call.
     */
    static MyBluetoothRpt myBluetoothRptFmt;

    /**
     * Creates the shared instance on the first call and returns that same object on every later
     * call.
     */
    public static MyBluetoothRpt instance(){
        if(null!= myBluetoothRptFmt){
            return myBluetoothRptFmt;
        }else{
            myBluetoothRptFmt = new MyBluetoothRpt();
            return myBluetoothRptFmt;
        }
    }

    /**
     * Resolution written into each block header. A report without "dpix" keeps whatever the
     * previous call on this shared instance left here; the starting value is 200. A report
     * without "dpiy" uses its horizontal resolution for both.
     */
    int DPIX=200;
    int DPIY=200;

    /**
     * Returns "" when either argument is empty or does not parse as a JSON object. Otherwise it
     * builds one command block per recognised band, in the order of the layout's "obj" array.
     */
    public String  gePrnCmdStr(String rpt,String rptdata){
        if((rpt.equals(""))||(rptdata.equals(""))) return "";
        JSONObject ojs= getJoson(rpt);
        JSONObject ojsdt= getJoson(rptdata);
        if((ojs==null)||(ojsdt==null)) return "";

        DPIX= ObjectToIntDef(josonGetStr(ojs,"dpix"), DPIX);
        // This must run after the DPIX line, because its fallback is the value just read. For
        // example, "dpix":"203" with no "dpiy" gives 203 for both.
        DPIY= ObjectToIntDef(josonGetStr(ojs,"dpiy"), DPIX);
        // Report-level parameters supply the left offset added in every block header, and the last
        // fallback for font and alignment.
        TRepObjPara rep= new TRepObjPara(ojs);
        JSONArray arr= getJosonArr(ojs, "obj");

        StringBuffer sbCmd = new StringBuffer("");
        for(int i=0;i<arr.length();i++) {
            JSONObject opara= getJosonArrObj(arr,i);
            printBand( sbCmd, opara, rep,ojsdt);
        }
        // Turns each two-character backslash-n sequence, which can come from layout or data text,
        // into a real newline. The command lines already end in real newlines.
        return sbCmd.toString().replace("\\n","\n");
    }

    /**
     * Matches the band "type" case-insensitively. A type matching none of the three names produces
     * no block at all.
     */
    private void printBand(StringBuffer sbCmd,JSONObject opara,TRepObjPara rep,JSONObject ojsdt){
        String objtype= josonGetStr(opara, "type");
        if(objtype.equalsIgnoreCase("HeaderBand")){
            printHeaderBand(sbCmd, opara, rep,ojsdt);
        }
        else if(objtype.equalsIgnoreCase("DataBand")){
            printDataBand(sbCmd, opara, rep,ojsdt);
        }
        if(objtype.equalsIgnoreCase("FooterBand")){
            printFooterBand(sbCmd, opara, rep,ojsdt);
        }
    }

    /**
     * Renders the band's objects once. Placeholders are filled from the first row of the table
     * named by the band's "data" key.
     */
    private void printHeaderBand(StringBuffer sbCmd,JSONObject opara,TRepObjPara rep,JSONObject ojsdt){
        JSONArray arr= getJosonArr(opara, "obj");
        TRepObjPara bandpara =new TRepObjPara(opara);

        // Stays null when the band names no table. printTextObject and the other object methods
        // then skip replaceField and print placeholders as written.
        JSONObject fristrow=null;
        if(bandpara.dtname!="") {
            JSONArray arrdt = getJosonArr(ojsdt, bandpara.dtname);
            fristrow = getJosonArrObj(arrdt, 0);
        }

        StringBuffer cmdBand= new StringBuffer();
        int nHeightBand= 0;
        for(int i=0;i<arr.length();i++){
            JSONObject opara2= getJosonArrObj(arr,i);
            if(opara2!=null){
                // The running height is passed as the vertical offset, so objects after a wrapped
                // text move down by its extra lines; the extra height each object returns is then
                // added.
                nHeightBand+=printObject(cmdBand,opara2, bandpara,rep,ojsdt,fristrow,nHeightBand);
            }else{
                // An entry that is not an object is read as a nested array whose objects share one
                // offset, like a row of cells. Only the tallest extra height counts; for example,
                // 20 and 40 grow the band by 40.
                JSONArray arrobj2= getJosonArrObj2(arr,i);
                if(arrobj2!=null) {
                    int nHeightobj2 = 0;
                    for(int j=0;j<arrobj2.length();j++){
                        JSONObject objrow = getJosonArrObj(arrobj2, j);
                        if(objrow!=null) {
                            int nHeightobjrow= printObject(cmdBand, objrow, bandpara, rep, ojsdt, fristrow, nHeightBand);
                            if(nHeightobjrow>nHeightobj2) nHeightobj2= nHeightobjrow;
                        }
                    }
                    nHeightBand+=nHeightobj2;
                }
            }
        }

        int numLeft= rep.left + bandpara.left;
        // The block height is the band's declared height plus wrapped extra height. For example,
        // height 100 with one text wrapped to 3 lines of height 24 gives 100 + 48 = 148.
        int numBottom= bandpara.height+ nHeightBand;
        sbCmd.append( "! " + numLeft + " " + DPIX+" "+DPIY + " " + numBottom + " 1 \n");
        sbCmd.append(cmdBand);
        sbCmd.append("PRINT \n");

    }

    /**
     * Repeats the band's whole object list once per row of the named table. All rows go into a
     * single block.
     */
    private void printDataBand(StringBuffer sbCmd,JSONObject opara,TRepObjPara rep,JSONObject ojsdt){
        JSONArray arr= getJosonArr(opara, "obj");
        TRepObjPara bandpara =new TRepObjPara(opara);
        JSONArray arrdt=null;
        // With no table name, or a table that is missing or not an array, arrdt is null. The row
        // loop is then skipped and the block is written with height 0.
        if(bandpara.dtname!="") arrdt= getJosonArr(ojsdt, bandpara.dtname);

        int numLeft= rep.left + bandpara.left;
        int thisHeight=bandpara.height;
        int nHeight=0;
        StringBuffer cmdBand = new StringBuffer("");
        for(int j=0;arrdt!=null && j<arrdt.length();j++) {
            JSONObject row = getJosonArrObj(arrdt, j);
            int nHeightBand = 0;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject opara2 = getJosonArrObj(arr, i);
                if (opara2 != null) {
                    // nHeight is the total height of the previous rows, so each row starts below
                    // them, plus any wrapped extra height within the current row.
                    int h = printObject(cmdBand, opara2, bandpara, rep, ojsdt, row, nHeight+nHeightBand);
                    nHeightBand += h;
                } else {
                    JSONArray arrobj2 = getJosonArrObj2(arr, i);
                    if (arrobj2 != null) {
                        int nHeightobj2 = 0;
                        for (int k = 0; k < arrobj2.length(); k++) {
                            JSONObject objrow = getJosonArrObj(arrobj2, k);
                            if (objrow != null) {
                                int nHeightobjrow = printObject(cmdBand, objrow, bandpara, rep, ojsdt, row, nHeight+nHeightBand);
                                if (nHeightobjrow > nHeightobj2) nHeightobj2 = nHeightobjrow;
                            }
                        }
                        nHeightBand += nHeightobj2;
                    }
                }
            }
            // Each row advances by the band height plus its own extra height. For example, height
            // 30 and 3 unwrapped rows give offsets 0, 30 and 60.
            nHeight+=(thisHeight+ nHeightBand);
        }
        // Unlike the header and footer, the block height is the sum over the rows, with no
        // separate band height added. Three rows of 30 give 90.
        int numBottom= nHeight;
        sbCmd.append( "! " + numLeft + " " + DPIX+" "+DPIY + " " + numBottom + " 1 \n");
        sbCmd.append(cmdBand);
        sbCmd.append("PRINT \n");
    }

    /**
     * Follows the same steps as printHeaderBand: one pass over the objects against the first row
     * of the named table.
     */
    private void printFooterBand(StringBuffer sbCmd,JSONObject opara,TRepObjPara rep,JSONObject ojsdt){
        JSONArray arr= getJosonArr(opara, "obj");
        TRepObjPara bandpara =new TRepObjPara(opara);
        JSONObject fristrow;

        if(bandpara.dtname!="") {
            JSONArray arrdt = getJosonArr(ojsdt, bandpara.dtname);
            fristrow = getJosonArrObj(arrdt, 0);
        }
        else{
            fristrow= null;
        }

        StringBuffer cmdBand= new StringBuffer();
        int nHeightBand=0;
        for(int i=0;i<arr.length();i++){
            JSONObject opara2= getJosonArrObj(arr,i);
            if(opara2!=null){
                nHeightBand+=printObject(cmdBand,opara2, bandpara,rep,ojsdt,fristrow,nHeightBand);
            }else{
                JSONArray arrobj2= getJosonArrObj2(arr,i);
                if(arrobj2!=null) {
                    int nHeightobj2 = 0;
                    for(int j=0;j<arrobj2.length();j++){
                        JSONObject objrow = getJosonArrObj(arrobj2, j);
                        if(objrow!=null) {
                            int nHeightobjrow= printObject(cmdBand, objrow, bandpara, rep, ojsdt, fristrow, nHeightBand);
                            if(nHeightobjrow>nHeightobj2) nHeightobj2= nHeightobjrow;
                        }
                    }
                    nHeightBand+=nHeightobj2;
                }
            }
        }

        int numLeft= rep.left + bandpara.left;
        int numBottom= bandpara.height+ nHeightBand;
        sbCmd.append( "! " + numLeft + " " + DPIX+" "+DPIY + " " + numBottom + " 1 \n");
        sbCmd.append(cmdBand);
        sbCmd.append("PRINT \n");
    }


    /**
     * Only text objects return a height; every other type returns 0, so lines, codes and images
     * never push later objects down. A type matching none of the names writes nothing.
     */
    private int printObject(StringBuffer sbCmd,JSONObject opara,TRepObjPara bandpara,TRepObjPara rep,JSONObject ojsdt,JSONObject fristrow,int nHeightBand){
        String objtype= CommonFunction.jsonGetFieldDef(opara,"type","");
        if(objtype.equalsIgnoreCase("TextObject")){
            return printTextObject(sbCmd,opara,bandpara,rep,ojsdt,fristrow,nHeightBand);
        }
        if(objtype.equalsIgnoreCase("LineObject")){
            printLineObject(sbCmd,opara,bandpara,rep,nHeightBand);
        }
        if(objtype.equalsIgnoreCase("InvLineObject")){
            printInvLineObject(sbCmd,opara,bandpara,rep,nHeightBand);
        }
        if(objtype.equalsIgnoreCase("BarCodeObject")){
            printBarCodeObject(sbCmd,opara,bandpara,rep,ojsdt,fristrow,nHeightBand);
        }
        if(objtype.equalsIgnoreCase("QrCodeObject")){
            printQrCodeObject(sbCmd,opara,bandpara,rep,ojsdt,fristrow,nHeightBand);
        }
        if(objtype.equalsIgnoreCase("ImageObject")){
            printImageObject(sbCmd,opara,bandpara,rep,ojsdt,fristrow,nHeightBand);
        }
        return 0;
    }

    private int printTextObject(StringBuffer sbCmd,JSONObject opara,TRepObjPara bandpara,TRepObjPara rep,JSONObject ojsdt,JSONObject fristrow,int nHeightBand){

        TRepObjPara op= new TRepObjPara(opara);
        // A value of -1 means unset, and TRepObjPara uses it as the default for both font fields.
        // The lookup falls back from object to band to report, and finally to 4 for the font and 0
        // for the size.
        int font_name= (op.font_name>=0)?op.font_name:(bandpara.font_name>=0)?bandpara.font_name:(rep.font_name>=0)?rep.font_name:4;
        int font_size= (op.font_size>=0)?op.font_size:(bandpara.font_size>=0)?bandpara.font_size:(rep.font_size>=0)?rep.font_size:0;
        String align = (op.align!="")?op.align:(bandpara.align!="")?bandpara.align:(rep.align!="")?rep.align:"";
        String format=op.format;
        String formatstr=op.formatstr;
        // rep.left is left out here because the block header already carries it. The top adds the
        // band top and the running offset from earlier wrapped text.
        int numLeft= op.left +bandpara.left;
        int numTop = op.top + bandpara.top +nHeightBand;

        String text= op.text;
        if(fristrow!=null) {
            text = replaceField(text, ojsdt, fristrow, format,formatstr);
        }

        String align2="";
        Boolean isalign=false;
        // Center or right alignment writes a justification line before the TEXT commands and
        // "LEFT" after them, so later objects return to left alignment.
        if(align.equalsIgnoreCase("center")) {
            align2="CENTER";
            sbCmd.append(align2+" \n");
            isalign=true;
        }
        else if(align.equalsIgnoreCase("right")) {
            align2="RIGHT";
            sbCmd.append(align2+" \n");
            isalign=true;
        }

        int nHeight=0;
        if(op.width>0) {
            // splitStr marks line breaks with commas, so a comma already in the text also starts a
            // new line.
            String txts= splitStr(text,op.width);
            String[] txts2= txts.split(",");

            // Empty text still splits into one empty element, so one TEXT line is written and the
            // returned height is 0.
            int j=txts2.length;
            if(op.lines>0) {
                if(op.lines<txts2.length) j=op.lines;
            }

            for(int i=0;i<j;i++) {
                // Each wrapped line sits op.height below the previous one.
                sbCmd.append("TEXT " + font_name + " " + font_size + " " + numLeft + " " + (numTop+(op.height*i)) + " " + txts2[i] + " \n");
            }
            // Only the lines after the first are reported as extra height. For example, 3 lines of
            // height 24 return 48; unwrapped text returns 0.
            nHeight= ((j-1)*op.height);
        }else {
            sbCmd.append("TEXT " + font_name + " " + font_size + " " + numLeft + " " + numTop  + " " + text + " \n");
        }

        if(isalign){
            sbCmd.append("LEFT \n");
        }

        return nHeight;
    }

    /**
     * The coordinates come only from the object plus the running offset; band and report offsets
     * are not added, unlike for text. The last argument is op.width.
     */
    private void printLineObject(StringBuffer sbCmd,JSONObject opara,TRepObjPara bandpara,TRepObjPara rep,int nHeightBand){
        TRepObjPara op= new TRepObjPara(opara);
        int numTop= op.top +nHeightBand;
        int numBottom= op.bottom +nHeightBand;
        // A positive pattern writes a PATTERN line before the LINE command.
        if(op.pattern>0) {
            sbCmd.append("PATTERN "+op.pattern+" \n");
        }
        sbCmd.append("LINE "+ op.left +" "+numTop+" "+ op.right + " "+numBottom+" " + op.width + " \n");
    }


    /**
     * Writes an INVERSE-LINE with the same coordinate rules as printLineObject, wrapped in the
     * alignment commands used by text.
     */
    private void printInvLineObject(StringBuffer sbCmd,JSONObject opara,TRepObjPara bandpara,TRepObjPara rep,int nHeightBand){
        TRepObjPara op= new TRepObjPara(opara);
        int numTop= op.top +nHeightBand;
        String align = (op.align!="")?op.align:(bandpara.align!="")?bandpara.align:(rep.align!="")?rep.align:"";

        String align2="";
        Boolean isalign=false;
        if(align.equalsIgnoreCase("center")) {
            align2="CENTER";
            sbCmd.append(align2+" \n");
            isalign=true;
        }
        else if(align.equalsIgnoreCase("right")) {
            align2="RIGHT";
            sbCmd.append(align2+" \n");
            isalign=true;
        }
        sbCmd.append("INVERSE-LINE "+ op.left +" "+numTop+" "+ op.right + " "+ (op.bottom +nHeightBand) +" "+op.width+" \n");

        if(isalign){
            sbCmd.append("LEFT \n");
        }
    }

    private void printBarCodeObject(StringBuffer sbCmd,JSONObject opara,TRepObjPara bandpara,TRepObjPara rep,JSONObject ojsdt,JSONObject fristrow,int nHeightBand){
        TRepObjPara op= new TRepObjPara(opara);
        // A missing height reads as 0 in TRepObjPara, so the 50 applies only when the layout gives
        // a negative height.
        int height= (op.height>=0)?op.height:50;
        int numLeft= op.left +bandpara.left;
        int numTop = op.top + bandpara.top +nHeightBand;
        String align = (op.align!="")?op.align:(bandpara.align!="")?bandpara.align:(rep.align!="")?rep.align:"";

        String text= op.text;
        if(fristrow!=null) {
            // Barcode data is substituted with no date or number formatting.
            text = replaceField(text, ojsdt, fristrow, "","");
        }

        String align2="";
        Boolean isalign=false;
        if(align.equalsIgnoreCase("center")) {
            align2="CENTER";
            sbCmd.append(align2+" \n");
            isalign=true;
        }
        else if(align.equalsIgnoreCase("right")) {
            align2="RIGHT";
            sbCmd.append(align2+" \n");
            isalign=true;
        }
        sbCmd.append("BARCODE "+"128 1 1 "+ height +" "+ numLeft + " "+ numTop +" "+text+" \n");

        if(isalign){
            sbCmd.append("LEFT \n");
        }
    }

    /**
     * Writes a three-line block: a start line with the position, the data line with an "MA,"
     * prefix, and an end line, all inside the alignment commands.
     */
    private void printQrCodeObject(StringBuffer sbCmd,JSONObject opara,TRepObjPara bandpara,TRepObjPara rep,JSONObject ojsdt,JSONObject fristrow,int nHeightBand){
        TRepObjPara op= new TRepObjPara(opara);
        int numLeft= op.left +bandpara.left;
        int numTop = op.top + bandpara.top +nHeightBand;
        String align = (op.align!="")?op.align:(bandpara.align!="")?bandpara.align:(rep.align!="")?rep.align:"";

        String text= op.text;
        if(fristrow!=null) {
            text = replaceField(text, ojsdt, fristrow, "","");
        }

        String align2="";
        Boolean isalign=false;
        if(align.equalsIgnoreCase("center")) {
            align2="CENTER";
            sbCmd.append(align2+" \n");
            isalign=true;
        }
        else if(align.equalsIgnoreCase("right")) {
            align2="RIGHT";
            sbCmd.append(align2+" \n");
            isalign=true;
        }
        sbCmd.append("B QR "+numLeft+" "+numTop+" M 2 U 6 \n");
        sbCmd.append("MA"+","+text+" \n");
        sbCmd.append("ENDQR \n");

        if(isalign){
            sbCmd.append("LEFT \n");
        }
    }

    /**
     * Writes one EG command whose width is in bytes per row, whose height is in rows, and whose
     * data is hexadecimal. The text is either a YGIMAGE reference or base64 image data.
     */
    private void printImageObject(StringBuffer sbCmd,JSONObject opara,TRepObjPara bandpara,TRepObjPara rep,JSONObject ojsdt,JSONObject fristrow,int nHeightBand){
        TRepObjPara op= new TRepObjPara(opara);
        int numLeft= op.left +bandpara.left;
        int numTop = op.top + bandpara.top +nHeightBand;

        String text= op.text;
        if(fristrow!=null) {
            text = replaceField(text, ojsdt, fristrow, "","");
        }

        int width=0;
        int height=0;
        String pcxdata="";
        if(CommonFunction.StrLeft(text,"|").equalsIgnoreCase("YGIMAGE")) {
            // A failed lookup leaves the map empty, so width, height and data fall back to 0, 0
            // and "".
            Map<String, String> MIs= getYGBinaryImage(text,op.width,op.height);
            width= CommonFunction.ObjectToIntDef(MIs.get("width"),0);
            // Pixels are turned into whole bytes per row, rounding up. For example, 13 px gives 2
            // bytes, which matches the padding in pic2Pcx; a failed lookup (0 px) stays 0.
            width= (width+7)/8;
            height= CommonFunction.ObjectToIntDef(MIs.get("height"),0);
            pcxdata= MIs.containsKey("Contain")?MIs.get("Contain"):"";
        }else{
            Bitmap bitmap= resizeImg(text,op.width,op.height);
            width= bitmap.getWidth();
            // Rounds up to whole bytes. For example, 13 px give (12/8)+1 = 2, which matches the
            // row padding in pic2Pcx.
            width= (width-1)/8+1;
            height= bitmap.getHeight();
            pcxdata= pic2Pcx(bitmap);
        }
        sbCmd.append("EG "+width+" "+height+" "+numLeft+" "+numTop+" "+ pcxdata +" \n");
    }

    /**
     * Passes the reference and requested size to DataFunction.M_GetYGBinaryImage. When its r flag
     * is set, s is parsed as JSON. The three entries are added together and only when "Contain" is
     * non-empty, and any parse error is printed and leaves the map empty.
     */
    private Map<String, String> getYGBinaryImage(String ygimg,int width,int heigth){
        Map<String, String> Mbu =new HashMap<>();
        CommonCls.TOuter outer= DataFunction.M_GetYGBinaryImage(ygimg,width,heigth);
        if(outer.r) {
            try {
                JSONObject jsonO = new JSONObject(outer.s);
                String Contain = jsonO.getString("Contain");
                int width2 = jsonO.getInt("width");
                int height2 = jsonO.getInt("height");
                if ((Contain != null)&&(!Contain.equals(""))) {
                    Mbu.put("Contain",Contain);
                    Mbu.put("width",""+width2);
                    Mbu.put("height",""+height2);
                }
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }
        return Mbu;
    }

    /**
     * Decodes the base64 text to bytes and then to a bitmap. It returns what
     * Common_File.SmallImage gives for the requested width and height.
     */
    private Bitmap resizeImg(String base64, int disW, int disH) {
        byte[] bytes2= Base64.decode(base64, Base64.DEFAULT);
        Bitmap bitmap2= BitmapFactory.decodeByteArray(bytes2,0, bytes2.length);
        Bitmap xb = Common_File.SmallImage(bitmap2, disW, disH);
        return xb;
    }

    /**
     * Packs each row into bits, first pixel in the highest bit. A bit is set when getPixelColor
     * gives 128 or more. Rows are padded with clear bits to a multiple of 8, and each byte becomes
     * two hex digits. For example, width 10 pads to 16, which gives 4 hex characters per row.
     */
    private String pic2Pcx(Bitmap bitmap){
        int width= bitmap.getWidth();
        int height= bitmap.getHeight();
        int width2=width;
        if((width%8)>0) width2= 8-(width%8)+width;
        String pcx="";
        for(int y=0;y<height;y++){
            int Value=0;
            int Power = 0x80;
            for(int x=0;x<width2;x++){
                int col=0;
                if(x<width){
                    col= getPixelColor(bitmap,x,y);
                }
                if(col>=128) {
                    Value|= Power;
                }else{
                    Value&= ~ Power;
                }
                Power= Power>>1;
                // A byte is emitted after 8 pixels. Because width2 is a multiple of 8, no partial
                // byte is left at the end of a row.
                if(Power==0){
                    pcx+=intToHex(Value);
                    Value=0;
                    Power= 0x80;
                }
            }
        }
        return pcx;
    }

    private int  getPixelColor(Bitmap bitmap,int i,int j){
        int pixel = bitmap.getPixel(i,j);
        //拆分像素的ARGB分量
        int alpha = Color.alpha(pixel);
        int red = Color.red(pixel);
        int green = Color.green(pixel);
        int blue = Color.blue(pixel);
        //透明像素记为0，否则取分量平均值的反值（越大越接近黑色）
        int color=0;
        if(alpha!=0) {
            // Alpha is part of the average. Opaque black gives 255 - 255/4 = 192, which is
            // printed; opaque white gives 0, which is not.
            color=255-(alpha+red+green+blue)/4;
        }
        return color;
    }

    /**
     * Builds the hex digits lowest first and then reverses them. Values here are bytes, so the
     * padding always yields two characters; for example, 10 gives "A", then "0A".
     */
    private String intToHex(int n) {
        String strval="";
        // The loop below would not run for 0, so this case is handled before it.
        if(n==0) return "00";
        for ( ;n != 0; n/=16) {
            int j = n % 16;
            strval +=("0123456789ABCDEF".charAt(j));
        }
        StringBuilder str = new StringBuilder(strval);
        str = str.reverse();
        strval = str.toString();
        if(strval.length()==1) strval="0"+strval;
        return strval;
    }

    /**
     * A name with exactly one dot, such as [t.f], is read from the first row of table t in the
     * full data. Any other name, including one with two dots, is looked up whole in the current
     * row. A field that is missing reads as "", so its placeholder is removed.
     */
    private String replaceField(String txt,JSONObject ojsdt, JSONObject row,String format,String formatstr) {
        Pattern pat = Pattern.compile("\\[(.*?)\\]");
        Matcher mc = pat.matcher(txt);
        // The matcher keeps scanning the original text. A repeated placeholder is replaced at
        // every spot on its first match, and its later matches then change nothing.
        while (mc.find()) {
            String cField = mc.group(1);
            String[] cF = cField.split("\\.");
            String replacestr1="";
            String replacestr2="";
            if(cF.length==2){
                JSONArray arrdt= getJosonArr(ojsdt, cF[0]);
                JSONObject row1= getJosonArrObj(arrdt,0);
                replacestr1 = josonGetStr(row1, cF[1]);
                replacestr1 = fieldValueFormat(replacestr1,format,formatstr);
                replacestr2 = "\\[" + cField + "\\]";
                // quoteReplacement keeps "$" and backslash in field values literal rather than
                // treating them as group references.
                txt = txt.replaceAll(replacestr2, Matcher.quoteReplacement(replacestr1));
            }else {
                replacestr1 = josonGetStr(row, cField);
                replacestr1 = fieldValueFormat(replacestr1,format,formatstr);
                replacestr2 = "\\[" + cField + "\\]";
                txt = txt.replaceAll(replacestr2, Matcher.quoteReplacement(replacestr1));
            }
        }
        return txt;
    }

    /**
     * The object's single format applies to every placeholder in its text. "date" defaults to
     * yyyy/MM/dd and "number" to #0.####; any other format leaves the value unchanged.
     */
    private  String fieldValueFormat(String cFieldValue,String fmt,String fmtstr)
    {
        if(fmt.equalsIgnoreCase("date")) {
            if(fmtstr=="") fmtstr="yyyy/MM/dd";
            cFieldValue = CommonFunction.ObjectToDateStr( cFieldValue, fmtstr);
        }
        else if(fmt.equalsIgnoreCase("number"))
        {
            if(fmtstr=="") fmtstr="#0.####";
            cFieldValue = CommonFunction.formatDoubleStr( cFieldValue, fmtstr);
        }
        return cFieldValue;
    }

    /**
     * Adds a comma after the character that brings the running width to the limit, counting
     * characters with getStrLength. For example, width 4 and "AB中C" give "AB中,C". A trailing comma
     * produces no empty line, because split drops trailing empty strings.
     */
    private String splitStr(String str,int width){
        String txtc="";
        String txta="";
        int width2=0;
        for(int i=0;i<str.length();i++){
            txtc= str.charAt(i)+"";
            if(txtc.equals("")) break;
            txta+=str.charAt(i);
            width2+= getStrLength(str.charAt(i)+"");
            if(width2>=width){
                txta+=",";
                width2=0;
            }
        }
        return txta;
    }

    /**
     * In this class it is called with one character, so it returns 1 or 2.
     */
    private int getStrLength(String Sumstr) {
        int chinese = 0;
        for (int i = 0; i < Sumstr.length(); i++) {
            int ch = Character.codePointAt(Sumstr, i);
            // 0-255以外的字符按两个宽度计算
            if (ch < 0 || ch > 255)
                chinese += 2;
            else
                chinese += 1;
        }
        return chinese;
    }

    /**
     * Returns null after printing the stack trace when parsing fails; gePrnCmdStr checks for it.
     */
    private  JSONObject getJoson(String strJson){
        JSONObject ojs = null;
        try {
            ojs = new JSONObject(strJson);
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        return ojs;
    }

    /**
     * Returns null when the key is missing, the value is not an array, or jsonO is null, so a
     * lookup that fails early passes null down the chain.
     */
    private  JSONArray getJosonArr(JSONObject jsonO, String cItem){
        JSONArray jsonArr;
        try {
            jsonArr = jsonO.getJSONArray(cItem);
        } catch (Exception exc) {
            exc.printStackTrace();
            jsonArr=null;
        }
        return jsonArr;
    }

    /**
     * Returns null for an index out of range or an element that is not an object. The band loops
     * use this to tell single objects from nested arrays.
     */
    private  JSONObject getJosonArrObj(JSONArray jsonArr, int nItem){
        JSONObject ojb;
        try {
            ojb = jsonArr.getJSONObject(nItem);
        } catch (Exception exc) {
            exc.printStackTrace();
            ojb=null;
        }
        return ojb;
    }

    private  JSONArray getJosonArrObj2(JSONArray jsonArr, int nItem){
        JSONArray jsonArr2;
        try {
            jsonArr2 = jsonArr.getJSONArray(nItem);
        } catch (Exception exc) {
            exc.printStackTrace();
            jsonArr2=null;
        }
        return jsonArr2;
    }

    /**
     * optString turns a missing key into "" and a number into its text. A null object is caught
     * and also gives "".
     */
    private String josonGetStr(JSONObject jsonO,String cItem){
        String cRet="";
        try {
            cRet = jsonO.optString(cItem);
        } catch (Exception exc) {
        }
        return cRet;
    }

    /**
     * Returns the default for null or for text that is not a whole number, such as "" or "12.5".
     */
    private int ObjectToIntDef(Object strN, int inInt)
    {
        try {
            int va = 0;
            if (strN != null) {
                String sn = String.valueOf(strN);
                Integer c = Integer.parseInt(sn);
                va = (int) c;
                return va;
            }
        } catch (Exception ex) {
        }
        return inInt;
    }


    /**
     * Holds the properties of one layout node, whether report, band or object, read from its JSON.
     */
    class TRepObjPara {
        public int top;       //Top
        public int left;      //left
        public int bottom;    //Bottom
        public int right;     //Right
        public int height;    //高度
        public int width;     //宽度
        public int lines;     //行数
        public int font_name; //字体
        public int font_size; //字号
        public int pattern;   //样式
        public String type;   //图形标示
        public String dtname; //源
        public String text;   //内容
        public String align;  //对齐方式
        public String format; //格式
        public String formatstr; // 格式字串

        /**
         * Unlike the JSON constructor, this sets both font fields to 0. An instance built here
         * therefore overrides band and report fonts in printTextObject.
         */
        TRepObjPara(){
            top=0;
            left=0;
            bottom=0;
            right=0;
            height=0;
            width=0;
            lines=0;
            font_name=0;
            font_size=0;
            pattern=0;
            type="";
            dtname="";
            text="";
            align="";
            format="";
            formatstr="";
        }

        TRepObjPara(JSONObject jsonO){
            top= jsonGetInt(jsonO,"top", 0);
            left= jsonGetInt(jsonO,"left", 0);
            bottom= jsonGetInt(jsonO,"bottom", 0);
            right= jsonGetInt(jsonO,"right", 0);
            height= jsonGetInt(jsonO,"height", 0);
            width= jsonGetInt(jsonO,"width", 0);
            lines= jsonGetInt(jsonO,"lines", 0);
            // -1 marks an unset font, so printTextObject can fall back to the band and then the
            // report.
            font_name= jsonGetInt(jsonO,"font_name", -1);
            font_size= jsonGetInt(jsonO,"font_size", -1);
            pattern= jsonGetInt(jsonO,"pattern", 0);
            type= josonGetStr(jsonO,"type");
            // A band's source table is read from its "data" key.
            dtname= josonGetStr(jsonO,"data");
            text= josonGetStr(jsonO,"text");
            align= josonGetStr(jsonO,"align");
            format= josonGetStr(jsonO,"format");
            formatstr= josonGetStr(jsonO,"formatstr");
        }

        /**
         * Reads the value as text and then parses it. For example, a JSON number 12 becomes "12"
         * and then 12, while a missing key gives the default.
         */
        private int jsonGetInt(JSONObject jsonO, String cItem,int instrN) {
            String strN = josonGetStr(jsonO, cItem);
            int nNum= ObjectToIntDef(strN,instrN);
            return nNum;
        }

        private String josonGetStr(JSONObject jsonO,String cItem){
            String cRet="";
            try {
                cRet = jsonO.optString(cItem);
            } catch (Exception exc) {
            }
            return cRet;
        }

        private int ObjectToIntDef(Object strN, int inInt)
        {
            try {
                int va = 0;
                if (strN != null) {
                    String sn = String.valueOf(strN);
                    Integer c = Integer.parseInt(sn);
                    va = (int) c;
                    return va;
                }
            } catch (Exception ex) {
            }
            return inInt;
        }

    }

}
