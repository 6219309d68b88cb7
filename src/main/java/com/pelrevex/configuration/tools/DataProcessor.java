/*
 * Rebuilds framed messages from a byte stream that may arrive in pieces. getMessages adds each
 * chunk to receivedData, saves the chunk's non-frame text into fragments, and then cuts
 * CRC-checked frames from the front of the buffer. A normal frame holds a start byte, a length
 * byte, a mode byte, a two-byte command, value bytes and two CRC bytes, and its total length is
 * the length byte plus 2. A status frame has its own start byte and is always 6 bytes long.
 * Readers of fragments take getFragmentsLock, the same lock used while the list is filled.
 */
package com.pelrevex.configuration.tools;

import com.pelrevex.configuration.model.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start, length, mode and command marker bytes compared below come from MessageDescriptor.
 */
public class DataProcessor extends MessageDescriptor {

    /**
     * Буфер для накопления кусков сообщения для формирования полного сообщения,
     * когда все данные не приходят за один вызов
     */
    private byte[] receivedData = null;

    /**
     * Строки, формируемые из байт буфера, не образующие полных сообщений
     */
    private List<String> fragments = new ArrayList<>();

    /**
     * Блокировка списка фрагменных сообщений
     */
    private final Object fragmentsLock = new Object();

    /**
     * When newData is null or empty, nothing is added, but the old buffer is still parsed. The
     * result is null when no valid complete frame is found, and an unfinished tail stays buffered
     * for the next call.
     */
    public List<Message> getMessages(byte[] newData) {
        completeReceivedDataWithNewData(newData);
        return getResponseCompleteMessages();
    }

    /**
     * В receivedData дополнить старые данные новыми байтами
     * @param newData если null, то ничего нового не дополняется
     */
    private void completeReceivedDataWithNewData(byte[] newData) {
        if(newData == null || newData.length == 0) {
            return;
        }

        int j = 0;

        // Trace: 3 old bytes plus 4 new ones gives copyOf length 7, and j starts at 3, so the new
        // bytes fill indices 3 to 6.
        int oldDataLength = receivedData != null ? receivedData.length : 0;

        // Копируем все, что есть
        if(receivedData != null) {
            receivedData = Arrays.copyOf(receivedData, receivedData.length + newData.length);
            j = oldDataLength;
        }else{
            receivedData = new byte[newData.length];
        }

        for (byte b : newData) {
            receivedData[j++] = b;
        }

        // Fragments are built from newData alone, not from the joined buffer. So a frame split
        // across two chunks is not seen there, and its pieces are stored as text.
        synchronized (fragmentsLock) {
            fillInFragmentsWithoutCompleteMessages(newData);
        }
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<String> getFragments() {
        return fragments;
    }

    public Object getFragmentsLock() {
        return fragmentsLock;
    }

    /**
     * Сообщения с несовпадающей контрольной суммой пропускаются.
     * Разобранные данные удаляются из буфера, неполный остаток сохраняется
     * и дополняется данными следующего вызова.
     * @return список принятых сообщений, или null, если полных сообщений нет
     */
    private List<Message> getResponseCompleteMessages() {
        if(receivedData == null) {
            return null;
        }
        List<Message> messages = new ArrayList<>(10);
        int lastUsedIndex = -1; // индекс последнего байта последнего разобранного сообщения

        int dataLength = 0;
        for (int i = 0; i < receivedData.length; i++) {
            boolean statusMessage = false;

            if((receivedData[i] == messageStartByte) || (receivedData[i] == controllerMessageStartByte)) {
                if(receivedData[i] == controllerMessageStartByte) statusMessage = true;
            }else {
                continue;
            }

            // The checks below read indices i+1 and i+2. Stopping here keeps this byte and
            // everything after it in the buffer.
            if (receivedData.length <= i + 2) {
                break;
            }

            if (statusMessage) {    // Статусное сообщение
                if (receivedData[i + 1] != controllerMessageLengthByte || receivedData[i + 2] != controllerMessageCommandByte) {
                    continue;
                }
                // A status frame whose last bytes have not arrived waits for the next call.
                if (receivedData.length < i + 6) {
                    break;
                }
            } else {
                // A length below 5 leaves no room for the command, so it is no frame.
                if ((receivedData[i + 2] != messageReadModeByte && receivedData[i + 2] != messageWriteModeByte) || byteToUnsignedInt(receivedData[i + 1]) < 5) {
                    continue;
                }
            }

            if (!statusMessage) {
                if (i + 1 < receivedData.length) {
                    // The length byte counts every byte after itself. So a value of 7 means a
                    // 9-byte frame: header at 0 to 4, value at 5 to 6, CRC at 7 to 8.
                    dataLength = byteToUnsignedInt(receivedData[i + 1]); // Данные + контрольная сумма
                } else {
                    dataLength = -1;
                }

                if (dataLength == -1 || receivedData.length < i + dataLength + 2) { // Сообщение пришло не полностью
                    break;
                }
            }

            byte[] messageBytesArray = Arrays.copyOfRange(receivedData,
                    i,
                    statusMessage ?
                            i + 6 :                 // Статусное сообщение фиксированной длины
                            i + dataLength + 2);   // Все данные + контрольная сумма

            // The CRC covers every byte but the last two, which must equal the two generated bytes
            // in the same order.
            byte[] controlSum = Crc16.generateControlSum(messageBytesArray, messageBytesArray.length - 2);

            boolean messageFine =
                    byteToUnsignedInt(messageBytesArray[messageBytesArray.length - 2]) == byteToUnsignedInt(controlSum[0])
                            &&
                    byteToUnsignedInt(messageBytesArray[messageBytesArray.length - 1]) == byteToUnsignedInt(controlSum[1]);

            // A frame that fails the CRC leaves i where it was, so scanning goes on at the next
            // byte. If a later frame parses, the bad bytes are cut away with it. If none does, the
            // whole buffer is kept.
            if (messageFine) {
                // A status frame becomes command "@" with empty text and byte 3 as its value. A
                // normal frame takes its command from bytes 3 and 4, and its text and value from
                // the bytes between the header and the CRC. Bytes 5 and 6 are kept only when byte
                // 2 is '!'.
                messages.add(new Message(
                        statusMessage ? "@" : getResponseCommand(messageBytesArray),
                        statusMessage ? "" : getAsciiString(messageBytesArray),
                        statusMessage ? new byte[]{messageBytesArray[3]} : getValueBytes(messageBytesArray),
                        statusMessage || !isConfirmation(messageBytesArray) ? null : new byte[]{messageBytesArray[5], messageBytesArray[6]}
                        )
                );
                // Trace: a frame at i=10 with length 7 ends at index 18, and the loop's i++
                // resumes at 19.
                lastUsedIndex = i + (statusMessage ? 6 : dataLength + 2) - 1;
                i = lastUsedIndex;
            }
        }

        if (lastUsedIndex == -1) {
            return null;
        }
        // Everything up to the last parsed frame is dropped, including junk bytes before it.
        receivedData = Arrays.copyOfRange(receivedData, lastUsedIndex + 1, receivedData.length);

        return messages;
    }

    private boolean isConfirmation(byte[] bytesList) {
        return bytesList[2] == '!';
    }

    /**
     * For example, (byte)0xF0 gives 240 rather than -16.
     */
    private int byteToUnsignedInt(byte b) {
        return b & 0xFF;
    }

    /**
     * messageBytesList[0] = '#'
     * messageBytesList[1] <=> data length
     * messageBytesList[2] <=> '?' / '!'
     * messageBytesList[3], messageBytesList[4] <=> команда
     */
    private String getResponseCommand(byte[] messageBytesList) {
        // Frames that reach here have at least 7 bytes, so this null case only applies to shorter
        // input.
        if (messageBytesList.length <= 4) {
            return null;
        }
        char[] chars = new char[2];
        chars[0] = (char) messageBytesList[3];
        chars[1] = (char) messageBytesList[4];
        return new String(chars);
    }

    /**
     * Each byte becomes the char with the same 0 to 255 code.
     */
    private String getAsciiString(byte[] messageBytesList) {
        StringBuilder sb = new StringBuilder();
        for (int i = 5, length = messageBytesList.length; i < length - 2; i++) {
            int b = byteToUnsignedInt(messageBytesList[i]);
            sb.append((char) b);
        }
        return sb.toString();
    }

    private byte[] getValueBytes(byte[] messageBytesList) {
        // The frame length minus the 5 header bytes and 2 CRC bytes. The shortest frame, with
        // length byte 5, gives an empty array.
        byte[] value = new byte[messageBytesList.length - 2 - 5];
        for (int i = 5, length = messageBytesList.length; i < length - 2; i++) {
            value[i - 5] = messageBytesList[i];
        }
        return value;
    }

    /**
     * Заполнить fragments данными строками, содержащимися в newData
     * @param newData данные
     */
    private void fillInFragmentsWithoutCompleteMessages(byte[] newData) {
        if(newData == null) {
            return;
        }

        // Unlike in getResponseCompleteMessages, this index points past the frame, so the text
        // that follows starts at it.
        int lastUsedIndex = -1; // индекс первого байта после последнего разобранного сообщения

        int dataLength = 0;
        for (int i = 0; i < newData.length; i++) {
            boolean statusMessage = false;

            if((newData[i] == messageStartByte) || (newData[i] == controllerMessageStartByte)) {
                if(newData[i] == controllerMessageStartByte) statusMessage = true;
            }else {
                continue;
            }

            if (newData.length <= i + 2) {
                break;
            }

            if (statusMessage) {    // Статусное сообщение
                if (newData[i + 1] != controllerMessageLengthByte || newData[i + 2] != controllerMessageCommandByte) {
                    continue;
                }
                if (newData.length < i + 6) {
                    break;
                }
            } else {
                if ((newData[i + 2] != messageReadModeByte && newData[i + 2] != messageWriteModeByte) || byteToUnsignedInt(newData[i + 1]) < 5) {
                    continue;
                }
            }

            if (!statusMessage) {
                if (i + 1 < newData.length) {
                    dataLength = byteToUnsignedInt(newData[i + 1]); // Данные + контрольная сумма
                } else {
                    dataLength = -1;
                }

                if (dataLength == -1 || newData.length < i + dataLength + 2) { // Сообщение пришло не полностью
                    break;
                }
            }

            byte[] messageBytesArray = Arrays.copyOfRange(newData,
                    i,
                    statusMessage ?
                            i + 6 :                 // Статусное сообщение фиксированной длины
                            i + dataLength + 2);   // Все данные + контрольная сумма

            byte[] controlSum = Crc16.generateControlSum(messageBytesArray, messageBytesArray.length - 2);

            boolean messageFine =
                    byteToUnsignedInt(messageBytesArray[messageBytesArray.length - 2]) == byteToUnsignedInt(controlSum[0])
                            &&
                    byteToUnsignedInt(messageBytesArray[messageBytesArray.length - 1]) == byteToUnsignedInt(controlSum[1]);

            if (messageFine) {
                if (lastUsedIndex == -1) {
                    // Text before the first valid frame in the chunk, trimmed. It is added even
                    // when it is empty.
                    fragments.add(new String(newData, 0, i).trim());
                }else
                if (lastUsedIndex < i) {
                    // Text between two valid frames. Nothing is added when the frames are
                    // adjacent.
                    fragments.add(new String(newData, lastUsedIndex, i - lastUsedIndex).trim());
                }

                // Trace: a status frame at i=4 sets lastUsedIndex to 10, and i++ resumes at 10.
                lastUsedIndex = i + (statusMessage ? 6 : dataLength + 2);
                i = lastUsedIndex - 1;
            }
        }

        if (lastUsedIndex == -1) {
            // A chunk with no valid frame is stored whole and untrimmed, partial frames included.
            fragments.add(new String(newData));
        }else
        if (lastUsedIndex < newData.length) {
            // Trailing text after the last frame, including any frame that was cut off at the end
            // of the chunk.
            fragments.add(new String(newData, lastUsedIndex, newData.length - lastUsedIndex).trim());
        }
    }

    /**
     * Writes hex without zero padding, each value followed by a space. For example, {0x0A, 0xFF}
     * gives "a ff ".
     */
    public String getReadableString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            sb.append(Integer.toHexString(byteToUnsignedInt(data[i]))).append(" ");
        }
        return sb.toString();
    }
}
