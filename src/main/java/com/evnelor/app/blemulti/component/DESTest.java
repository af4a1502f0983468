/*
 * Encrypts and decrypts byte blocks with single DES in ECB mode without padding, using key bytes
 * held in a static field. Each cipher method builds its key and Cipher afresh on every call, so
 * the two share nothing but those key bytes. Any provider failure comes back as an unchecked
 * RuntimeException that wraps the cause. main reads a binary file and prints it in hex. It then
 * reads the file a second time, decrypts everything after its first 44 bytes and prints that in
 * hex.
 */
package com.evnelor.app.blemulti.component;

import com.evnelor.app.blemulti.util.ByteUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DESTest {

        /**
         * Key material for both cipher methods; DESKeySpec uses its first eight bytes, so changing
         * this array changes what both methods produce.
         */
        static byte[] desKey = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};


        /**
         * 加密
         *
         * @param datasource byte[]
         * @return byte[]
         */
        public static byte[] encryptBasedDes(byte[] datasource) {
            // With NoPadding the input length must be a multiple of 8 bytes, or doFinal throws and
            // the error is wrapped below. The output is the same length as the input.
            try {
                SecureRandom random = new SecureRandom();
                // The local name shadows the static field, so the field has to be reached as
                // DESTest.desKey.
                DESKeySpec desKey = new DESKeySpec(
                        DESTest.desKey);
                // 创建一个密匙工厂，然后用它把DESKeySpec转换成SecretKey
                SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
                SecretKey securekey = keyFactory.generateSecret(desKey);
                // 加密对象
                Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
                // 用密匙初始化Cipher对象
                cipher.init(Cipher.ENCRYPT_MODE, securekey, random);
                // 正式执行加密操作
                return cipher.doFinal(datasource);
            } catch (Exception e) {
                throw new RuntimeException("加密错误，错误信息：", e);
            }
        }

        /**
         * 解密
         *
         * @param src byte[]
         * @return byte[]
         */
        public static byte[] decryptBasedDes(byte[] src) {
            // Mirrors encryptBasedDes with the same key, algorithm and mode, so decrypting its
            // output returns the original bytes. src must also be a whole number of 8-byte blocks.
            try {
                SecureRandom random = new SecureRandom();
                // 创建一个DESKeySpec对象
                DESKeySpec desKey = new DESKeySpec(
                        DESTest.desKey);
                // 创建一个密匙工厂
                SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
                // 将DESKeySpec对象转换成SecretKey对象
                SecretKey securekey = keyFactory.generateSecret(desKey);
                // Cipher对象实际完成解密操作
                Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
                // 用密匙初始化Cipher对象
                cipher.init(Cipher.DECRYPT_MODE, securekey, random);
                // 真正开始解密操作
                return cipher.doFinal(src);
            } catch (Exception e) {
                throw new RuntimeException("解密错误，错误信息：", e);
            }
        }

    public static void main(String[] args) {
        byte[] rawBytes = null;
        FileInputStream stream = null;
        try {
            // This first pass reads the whole file only to print it before decryption.
            stream = new FileInputStream(new File("d://pen_stm32f401.binn"));
            // The channel size is cast to int, so the buffer assumes a file smaller than 2 GiB.
            rawBytes = new byte[(int) stream.getChannel().size()];
            stream.read(rawBytes);
        } catch (Exception e1) {
            e1.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        byte[] decryptBasedDes = rawBytes;
        String str = ByteUtil.bytesToHexString(decryptBasedDes);
        System.out.println("解密前数据：" + str);
        System.out.println("--------------------------------------------------------------------");
        byte[] bytesAt4 = new byte[4];
        byte[] bytesAt8 = new byte[4];
        byte[] fileData = null;
            // Second pass over the same file; mode "rw" is required because the mapping below is
            // READ_WRITE.
            try (RandomAccessFile btFile = new RandomAccessFile(new File("d://pen_stm32f401.binn"), "rw")) {
//      将bin文件加载到byte[]中
                FileChannel btChannel = btFile.getChannel();


                long filesize = btChannel.size();
                MappedByteBuffer mbyte = btChannel.map(FileChannel.MapMode.READ_WRITE, 0, filesize);
                fileData = new byte[(int) filesize];// 因为是byte , 所以size 需要强转
                // Copies the whole mapped file into fileData.
                mbyte.get(fileData, 0, (int) filesize);
                btChannel.close();
                btFile.close();
            } catch (IOException ioe) {
                // Only the message is printed; fileData then stays null and the arraycopy below
                // throws NullPointerException.
                System.err.println(ioe.getMessage());
            }

        // The file must be at least 44 bytes long. The 4-byte fields at offsets 4 and 8 are copied
        // out, and everything from offset 44 onward is treated as ciphertext.
        System.arraycopy(fileData, 4, bytesAt4, 0, bytesAt4.length);
        System.arraycopy(fileData, 8, bytesAt8, 0, bytesAt8.length);
        // Example: a 1068-byte file leaves 1024 bytes, which is 128 DES blocks; a remainder not
        // divisible by 8 makes decryptBasedDes throw.
        byte[] encrypted = new byte[fileData.length - 44];
        System.arraycopy(fileData, 44, encrypted, 0, fileData.length - 44);
        decryptBasedDes = decryptBasedDes(encrypted);
        str = ByteUtil.bytesToHexString(decryptBasedDes);
        System.out.println("解密后数据：" + str);
    }
}
