package bluetooth.sdk;

/**
 * Hex text for the printer commands: bytes as upper-case hex pairs separated by single spaces.
 */
public class Util
{
    /** {0x1B, 0x74} gives "1B 74". */
    public static String byte2HexStr(byte[] b)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.length; i++)
        {
            if (i > 0)
            {
                sb.append(' ');
            }
            sb.append(String.format("%02X", b[i] & 0xFF));
        }
        return sb.toString();
    }

    /** "1B 74 48", " 0A" and "1D 21 c" are accepted: tokens of one or two hex digits between whitespace. */
    public static byte[] hexStr2Bytes(String src)
    {
        String trimmed = src.trim();
        if (trimmed.isEmpty())
        {
            return new byte[0];
        }
        String[] tokens = trimmed.split("\\s+");
        byte[] ret = new byte[tokens.length];
        for (int i = 0; i < tokens.length; i++)
        {
            ret[i] = (byte) Integer.parseInt(tokens[i], 16);
        }
        return ret;
    }

    /** The text's bytes in the hex form, each pair followed by a space, so that more hex can be appended. */
    public static String getHexResult(String sData)
    {
        byte[] bytes = sData.getBytes();
        return bytes.length == 0 ? "" : byte2HexStr(bytes) + " ";
    }
}
