/*
 * Holds the payment query state in static fields, along with a few string helpers. buildUrl makes
 * the query, and parsePayResponse decodes the binary reply into payCount, infoType, info, payUrl,
 * steps and tip. extractLink, parentPath and withPort80 pull out and rewrite links and paths.
 * Nothing is instance state, so each parse overwrites the previous reply.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

public final class PayInfo {

//url=baseUrl?gd=$1$&gs=$2$&gn=$3$
//response=(byte)paycount,(byte)infotype,(string)info,(string)payurl,(byte)steppaycount,[(byte)stepuserid]$(string)tip
    public static byte payCount = -1;
    public static byte infoType = -1;
    public static String info = null;
    public static String payUrl = null;
    public static byte stepCount = -1;
    public static byte[] steps = null;

    public static String baseUrl = "http://wap2.payserver.example/cm/gamevalid";
    public static int errorCode = -99;
    public static int resultCode = -99;
    public static String tip = "";

    /**
     * For gameId 1, serverId 2 and gameNum 3 the result is baseUrl followed by ?gd=1&gs=2&gn=3,
     * with the numbers appended unencoded.
     */
    public static String buildUrl(int gameId, int serverId, int gameNum) {
        String u = "";
        u += baseUrl;
        u += "?gd=" + gameId;
        u += "&gs=" +  serverId;
        u += "&gn=" + gameNum;
        return u;
    }

    public static int parsePayResponse(byte[] data) {
        DataInputStream dis = toStream(data);
        System.out.println("responsePay1 data.length:" + data.length);
        // An empty reply returns -1 before any field is touched, so values from an earlier reply
        // stay in place.
        if (data.length == 0) {
            return -1;
        }
        try {
            payCount = dis.readByte();
            System.out.println("payCount=" + payCount);
            infoType = dis.readByte();
            System.out.println("infoType=" + infoType);
            info = dis.readUTF();
            System.out.println("info=" + info);
            payUrl = dis.readUTF();
            System.out.println("payUrl=" + payUrl);
            stepCount = dis.readByte();
            System.out.println("stepCount=" + stepCount);
            // The array is sized by the byte just read, so exactly stepCount step bytes follow
            // before the tip string; a negative count throws and lands in the catch.
            steps = new byte[stepCount];
            for (int i = 0; i < stepCount; i++) {
                steps[i] = dis.readByte();
                System.out.println("steps[" + i + "]=" + steps[i]);
            }
            tip = dis.readUTF();
        } catch (Exception e) {
            e.printStackTrace();
            // Any read failure, such as a reply shorter than the layout, yields -99; fields read
            // before the failure keep their new values.
            return -99;
        }

        closeQuietly(dis);

        // On success the return value is the infoType byte read from the reply.
        return infoType;
    }




    public static String parentPath(String url) {
        String tempFile = url;
        if (url.indexOf("/") < 0) {
            return "";
        }

        // Each pass drops everything up to and including the next slash, leaving the last segment;
        // for a/b/c.txt that is c.txt, so a/b/ is returned with its trailing slash.
        while (tempFile.indexOf("/") >= 0) {
            tempFile = tempFile.substring(tempFile.indexOf("/") + 1);
        }

        String dir = url.substring(0, url.length() - tempFile.length());

        return dir;
    }



    /**
     * index is zero-based. The first index href values are skipped and the next one is returned
     * with &amp; decoded. Returns "None" when there are too few.
     */
    public static String extractLink(String from, int index) {
        String hrefStart = " href=\"";
        String hrefEnd = "\"";

        String tempStr = normalizeHref(from);
        // Each pass cuts the string just past one href=" marker, so after index passes the next
        // marker found is link number index; for index 0 the loop is skipped and the first link is
        // taken.
        for (int i = 0; i < index; i++) {
            int ind = tempStr.indexOf(hrefStart);
            if (ind < 0)
                return "None";

            tempStr = tempStr.substring(ind+hrefStart.length());
        }

        int ind = tempStr.indexOf(hrefStart);
        if (ind < 0)
            return "None";

        tempStr = tempStr.substring(ind+hrefStart.length());

        int ind2 = tempStr.indexOf(hrefEnd);

        String link = tempStr.substring(0, ind2);

        return decodeAmp(link);

    }

    private static String normalizeHref(String from) {
        // Removes the whitespace after each " href" and after a following "=",
        // e.g. "<a  href = x>" becomes "<a  href=x>"
        String ahref = " href";
        String tempStr = from;
        String retStr = "";
        while(true) {
            int ind = tempStr.indexOf(ahref);
            if (ind < 0)
                break;
            retStr += tempStr.substring(0, ind+ahref.length());
            tempStr = tempStr.substring(ind+ahref.length(), tempStr.length()).trim();
            if (tempStr.startsWith("=")) {
                retStr += "=";
                tempStr = tempStr.substring(1, tempStr.length()).trim();
            }
        }
        retStr += tempStr;
        return retStr;
    }

    private static String decodeAmp(String from) {
        String ahref = "&amp;";
        return replaceAll(from, ahref, "&");
    }

    private static String replaceAll(String from, String sto, String to) {
        int ind = from.indexOf(sto);
        if (ind < 0)
            return from;
        String retStr = "";
        // Each pass copies the text before one occurrence plus the replacement and continues after
        // it; the loop runs at most 1000 passes.
        for(int i = 0; i < 1000; i++) {
            ind = from.indexOf(sto);
            if (ind < 0) {
                retStr += from;
                break;
            }
            retStr += from.substring(0, ind) + to;
            from = from.substring(ind+sto.length());
        }
        return retStr;
    }

    public static String withPort80(String url) {
        // Any URL already containing ":80" anywhere is returned unchanged.
        if (url.indexOf(":80") >= 0)
            return url;
        String scheme = "http://";
        int ind = url.indexOf("/", scheme.length());
        if (ind < 0)
            return "";
        String retStr = url.substring(0, ind);
        retStr += ":80";
        retStr += url.substring(ind);
        return retStr;

    }


// byte[] -> InputStream
    private static DataInputStream toStream(byte[] data) {
        try {
            ByteArrayInputStream inStream = new ByteArrayInputStream(data);
            return new DataInputStream(inStream);
        } catch (Exception e) {
            return null;
        }
    }

    private static void closeQuietly(InputStream is) {
        try {
            if (is != null) {
                is.close();
            }
        } catch  (Exception e) {}
    }
}
