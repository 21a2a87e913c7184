/*
 * Serializes JSON requests to networked dispensers and turns each into a short text telegram sent
 * over UDP, then parses the reply back into JSON. Each dispenser, keyed as "ip:port", has its own
 * insertion-ordered queue of request hashes. A request joins that queue, polls every half second
 * until its hash is first, and only then builds and sends its telegram. A per-dispenser telegram
 * number is stamped into checksummed telegrams and advanced after each one. The hash is removed on
 * every exit path so the next waiting request can lead.
 */
package org.valrotor.server;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jboss.netty.channel.Channel;
import org.json.simple.JSONObject;

/**
 * All state is static and shared by every caller, so one set of queues, counters and timeout marks
 * covers all dispensers served by the process.
 */
public class DispenserGruberController
{
    // Requests run on several threads at once; the queue methods below are synchronized
    public static Map<String, Integer> telegramNumbers = new ConcurrentHashMap<String, Integer>();
    /**
     * Hashes evicted by the 30-second timeout, used as a set (key equals value) and consulted by
     * getNextQueueHash.
     */
    public static LinkedHashMap<String, String> timedOutQueueHashes = new LinkedHashMap<String, String>();
    /**
     * Per dispenser, the time in milliseconds when a request last became leader or a leader was
     * last evicted; it drives the 30-second timeout.
     */
    public static Map<String, Long> lastProceeds = new ConcurrentHashMap<String, Long>();
    /**
     * Per dispenser, the waiting request hashes in arrival order; the first key is the request
     * allowed to talk to that dispenser.
     */
    public static LinkedHashMap<String, LinkedHashMap<String, String>> requestQueues = new LinkedHashMap<String, LinkedHashMap<String, String>>();

    /**
     * Blocks the calling thread until it leads the dispenser's queue, sends one telegram and
     * returns the parsed reply, or null when required fields are missing, the method is unknown,
     * or any step throws. A non-null queueID is used as the queue hash, so a caller can keep the
     * same place across calls.
     */
    public static JSONObject request(JSONObject obj, Channel channel, String queueID)
    {
        // Require ip and port
        if(!obj.containsKey("ip") || !obj.containsKey("port"))
        {
            return null;
        }
        
        String queueHash;
        
        // Create a queue hash for the first time
        if(queueID == null)
        {
            // Use random number to get a (probably) unique queue hash within a range of 4 digits
            queueHash = (new Integer((int)(10000 * Math.random()))).toString();
        }
        else
        {
            // Use the given queue ID
            queueHash = queueID;
        }
        
        // Assign a queue to every dispenser (IP:port) to avoid interference
        String queue = obj.get("ip").toString()+":"+obj.get("port").toString();
        
        // Wait (queue) with single dispenser
        boolean proceed = false;
        // Joins the queue before the first sleep so the request already holds its place while
        // waiting.
        addQueueHash(queue, queueHash);
        
        try
        {
            // Polls every 500 ms; the hash is re-added on each pass so a request keeps or regains
            // its place.
            while(!proceed)
            {
                // Wait between queue checks
                Thread.sleep(500);
                
                // Keep queue hash alive
                addQueueHash(queue, queueHash);
                
                // Check if request is queue leader
                String firstQueueElement = getNextQueueHash(queue);
                // Only the request whose hash is first may proceed, which keeps one telegram
                // exchange per dispenser at a time.
                if(firstQueueElement.equals(queueHash))
                {
                    proceed = true;
                    // Restarts this dispenser's timeout clock at the moment a request takes the
                    // lead.
                    lastProceeds.put(queue, System.currentTimeMillis());
                    TimedLog.println("Proceed: ["+queue+"] "+queueHash);
                }
                else
                {
                    TimedLog.println("Waiting in queue: ["+queue+"] "+queueHash+" ?= "+firstQueueElement);
                    
                    // Check for timeouts
                    if(lastProceeds.containsKey(queue) && (System.currentTimeMillis() - lastProceeds.get(queue)) >= 30 * 1000)
                    {
                        // Runs only after some request has led on this dispenser and 30 s have
                        // passed since then; for example, a leader that proceeded at t=0 and is
                        // still first at t=30000 is removed and marked timed out, and the clock
                        // restarts so the next leader gets a full 30 s.
                        TimedLog.println("Remove hash from queue after timeout: ["+queue+"] "+firstQueueElement);
                        removeQueueHash(queue, firstQueueElement, true);
                        lastProceeds.put(queue, System.currentTimeMillis());
                    }
                }
            }
        }
        catch(Exception e)
        {
            // An interruption of the sleep or any other failure while waiting drops this request
            // from the queue so it cannot block the ones behind it.
            removeQueueHash(queue, queueHash, false);
            return null;
        }
        
        // Define constants
        // Start byte
        String stx = (new Character((char)2)).toString();
        // End byte
        String etx = (new Character((char)3)).toString();
        // Positive acknowledge byte
        String ack = (new Character((char)6)).toString();
        // Negative acknowledge byte
        String nak = (new Character((char)21)).toString();
        // Query byte
        String enq = (new Character((char)5)).toString();
        
        // Initialize each dispenser's running telegram number
        if(!telegramNumbers.containsKey(queue))
        {
            // Numbers start at 0 for a dispenser's first checksummed telegram; later wraps go to
            // 1, not 0.
            telegramNumbers.put(queue, 0);
        }
        
        // Generate telegram number and format it into two digits
        String tNum = String.format("%02d", telegramNumbers.get(queue));
        
        try
        {
            String response = null;
            String telegram = null;
            String method = null;
            boolean useChecksums = true;
            boolean doRespond = true;
            
            method = obj.get("method").toString();
            
            // Prepare telegram
            if(method.equals("Query"))
            {
                // A query is the single ENQ byte, sent without STX or checksum, and a reply is
                // awaited.
                telegram = enq;
            
                // Don't use a checksum, because this is no telegram
                useChecksums = false;
            }
            else if(method.equals("Success"))
            {
                // ACK and NAK are one-byte confirmations sent back to the dispenser; no reply is
                // read, so success is reported once the send completes.
                telegram = ack;
                useChecksums = false;
                doRespond = false;
            }
            else if(method.equals("Error"))
            {
                telegram = nak;
                useChecksums = false;
                doRespond = false;
            }
            else if(method.equals("WaiterFree") || method.equals("WaiterLock") || method.equals("WaiterClear") || method.equals("WaiterRemove"))
            {
                // Each early return removes the hash first; otherwise this request would stay at
                // the head of the queue and hold up later ones until the 30-second timeout evicts
                // it.
                if(!obj.containsKey("waiter"))
                {
                    removeQueueHash(queue, queueHash, false);
                    return null;
                }
                
                // "e" is the WaiterFree code; the checks below swap it for the lock, clear or
                // remove code.
                String com = "e";
                
                if(method.equals("WaiterLock"))
                {
                    com = "f";
                }
                if(method.equals("WaiterClear"))
                {
                    com = "l";
                }
                if(method.equals("WaiterRemove"))
                {
                    com = "V";
                }
                
                // For example, WaiterLock with waiter 7 and telegram number 3 gives "f" + "007" +
                // "00" + "03" + ETX; %03d pads to at least three digits, so values over 999 make
                // the field longer.
                telegram = com+(String.format("%03d", Integer.parseInt(obj.get("waiter").toString())))+"00"+tNum+etx;
            }
            else if(method.equals("WaiterCredits"))
            {
                if(!obj.containsKey("waiter") || !obj.containsKey("position"))
                {
                    removeQueueHash(queue, queueHash, false);
                    return null;
                }
                
                // Layout: "m", three-digit waiter, one-digit position, "00", telegram number, ETX.
                telegram = "m"+(String.format("%03d", Integer.parseInt(obj.get("waiter").toString())))+(String.format("%01d", Integer.parseInt(obj.get("position").toString())))+"00"+tNum+etx;
            }
            else if(method.equals("WaiterTeam"))
            {
                if(!obj.containsKey("waiter") || !obj.containsKey("team"))
                {
                    removeQueueHash(queue, queueHash, false);
                    return null;
                }
                
                // Layout: "g", three-digit waiter, three-digit team, "00", telegram number, ETX.
                telegram = "g"+(String.format("%03d", Integer.parseInt(obj.get("waiter").toString())))+(String.format("%03d", Integer.parseInt(obj.get("team").toString())))+"00"+tNum+etx;
            }
            else if(method.equals("Table"))
            {
                if(!obj.containsKey("table") || !obj.containsKey("waiter"))
                {
                    removeQueueHash(queue, queueHash, false);
                    return null;
                }
                
                // Layout: "u", four-digit table, three-digit waiter, "00", telegram number, ETX.
                telegram = "u"+(String.format("%04d", Integer.parseInt(obj.get("table").toString())))+(String.format("%03d", Integer.parseInt(obj.get("waiter").toString())))+"00"+tNum+etx;
            }
            else if(method.equals("ArticleFood") || method.equals("ArticleBev") || method.equals("ArticleFoodDelete") || method.equals("ArticleBevDelete"))
            {
                if(!obj.containsKey("plu") || !obj.containsKey("title"))
                {
                    removeQueueHash(queue, queueHash, false);
                    return null;
                }
                
                String title = obj.get("title").toString();
                Integer len = title.length();
                
                // Titles are fixed at 18 characters: longer ones are cut, shorter ones padded with
                // spaces, so "Cola" gains 14 spaces.
                if(len > 18)
                {
                    title = title.substring(0, 18);
                }
                else
                {
                    // Pad string by spaces to fill the whole space for article name
                    for(int x = 0; x < (18 - len); x++)
                    {
                        title += (char)32;
                    }
                }
                
                // Status code by method: food 0, beverage 1, food delete 2, beverage delete 3.
                String status = "0";
                
                if(method.equals("ArticleBev"))
                {
                    status = "1";
                }
                if(method.equals("ArticleFoodDelete"))
                {
                    status = "2";
                }
                if(method.equals("ArticleBevDelete"))
                {
                    status = "3";
                }
                
                // Each missing price becomes "0", which %07d renders as "0000000".
                String price1 = "0";
                if(obj.containsKey("price1"))
                {
                    price1 = obj.get("price1").toString();
                }
                
                String price2 = "0";
                if(obj.containsKey("price2"))
                {
                    price2 = obj.get("price2").toString();
                }
                
                String price3 = "0";
                if(obj.containsKey("price3"))
                {
                    price3 = obj.get("price3").toString();
                }
                
                // Layout: "p", four-digit PLU, 18-character title, status digit, three seven-digit
                // prices, "00", telegram number, ETX; a non-numeric PLU or price throws and the
                // outer catch returns null.
                telegram = "p"+(String.format("%04d", Integer.parseInt(obj.get("plu").toString())))+title+status+(String.format("%07d", Integer.parseInt(price1)))+(String.format("%07d", Integer.parseInt(price2)))+(String.format("%07d", Integer.parseInt(price3)))+"00"+tNum+etx;
            }
            else if(method.equals("Credit"))
            {
                if(!obj.containsKey("waiter") || !obj.containsKey("plu"))
                {
                    removeQueueHash(queue, queueHash, false);
                    return null;
                }
                
                // Prepare telegram type for sending credit
                String telegramType = "b";
                
                // Prepare prefix for credit value
                String prefix = "+";
                
                // The amount key is not among the presence checks above; when it is absent,
                // obj.get yields null and toString throws, which the outer catch turns into a null
                // result.
                Integer price = Integer.parseInt(obj.get("amount").toString());
                
                // A negative amount cancels credits
                if(price < 0)
                {
                    // Prepare telegram type for cancelling credit
                    telegramType = "s";
                    
                    // Prepare prefix for cancelling credit value
                    prefix = "-";
                    
                    // Only the magnitude goes into the five-digit field; the sign travels in the
                    // prefix, so -250 becomes type "s", prefix "-" and "00250".
                    price *= -1;
                    
                    // Return method "Cancel" in the response
                    method = "Cancel";
                }
                
                // For example waiter 12, PLU 345 and amount -250 give "s0120345-00250" + "00" +
                // telegram number + ETX.
                telegram = telegramType+(String.format("%03d", Integer.parseInt(obj.get("waiter").toString())))+(String.format("%04d", Integer.parseInt(obj.get("plu").toString())))+prefix+(String.format("%05d", price))+"00"+tNum+etx;
            }
            else if(method.equals("TestGet"))
            {
                if(!obj.containsKey("position"))
                {
                    removeQueueHash(queue, queueHash, false);
                    return null;
                }

                // Layout: "n", one-digit position, "00", telegram number, ETX.
                telegram = "n"+(String.format("%01d", Integer.parseInt(obj.get("position").toString())))+"00"+tNum+etx;
            }
            else if(method.equals("TestSend"))
            {
                if(!obj.containsKey("plu") || !obj.containsKey("status") || !obj.containsKey("title"))
                {
                    removeQueueHash(queue, queueHash, false);
                    return null;
                }

                String title = obj.get("title").toString();
                Integer len = title.length();

                // TestSend titles use a 25-character field, cut or space-padded the same way as
                // article titles.
                if(len > 25)
                {
                    title = title.substring(0, 25);
                }
                else
                {
                    // Pad string by spaces to fill the whole space for article name
                    for(int x = 0; x < (25 - len); x++)
                    {
                        title += (char)32;
                    }
                }

                String price = "0";
                if(obj.containsKey("price"))
                {
                    price = obj.get("price").toString();
                }

                // Here the title comes last: "a", four-digit PLU, status digit, seven-digit price,
                // 25-character title, "00", telegram number, ETX.
                telegram = "a"+(String.format("%04d", Integer.parseInt(obj.get("plu").toString())))+(String.format("%01d", Integer.parseInt(obj.get("status").toString())))+(String.format("%07d", Integer.parseInt(price)))+title+"00"+tNum+etx;
            }
            else
            {
                removeQueueHash(queue, queueHash, false);
                return null;
            }
            
            // getBytes uses the platform default charset, so non-ASCII title characters can take
            // more than one byte and shift the fixed layout.
            byte telegramBytes[] = telegram.getBytes();
            
            if(useChecksums)
            {
                // The LRC is taken over the body including ETX but before STX is prepended, then
                // appended as the final character.
                telegram = stx + telegram + (new Character((char)calculateLRC(telegramBytes))).toString();
                
                // Update telegram bytes
                telegramBytes = telegram.getBytes();
            }
            
            TimedLog.println("Sending to dispenser: " + telegram);
            
            // The socket is closed when the block exits, including when send or receive throws.
            try (DatagramSocket clientSocket = new DatagramSocket())
            {
                // receive waits at most 1000 ms; a timeout throws and ends in the outer catch with
                // a null result.
                clientSocket.setSoTimeout(1000);
                InetAddress IPAddress = InetAddress.getByName(obj.get("ip").toString());
                // Replies longer than 32 bytes are truncated to this buffer by the datagram
                // receive.
                byte[] receiveData = new byte[32];
                DatagramPacket sendPacket =
                        new DatagramPacket(telegramBytes, telegramBytes.length, IPAddress, Integer.parseInt(obj.get("port").toString()));
                clientSocket.send(sendPacket);

                if(doRespond)
                {
                    DatagramPacket receivePacket =
                            new DatagramPacket(receiveData, receiveData.length);
                    clientSocket.receive(receivePacket);

                    response = new String(receivePacket.getData(), 0, receivePacket.getLength());
                }
            }

            // Create new JSON object for response
            JSONObject requestResponse = new JSONObject();
            // Starts false and is only set true by a recognised reply or by a send that expects
            // none.
            boolean success = false;
            
            if(doRespond)
            {
                TimedLog.println("Receiving from dispenser: " + response);
                
                // Add method and raw response
                requestResponse.put("method", method);
                requestResponse.put("bytes", response);
            }
            else
            {
                success = true;
            }
            
            if(useChecksums)
            {
                // Reports the number used for this telegram, before the counter advances below.
                requestResponse.put("telegram", Integer.parseInt(tNum));
                
                // The first character of the reply decides: ACK is success, NAK failure, STX a
                // data reply whose second character names its type.
                if(response.charAt(0) == ack.charAt(0))
                {
                    success = true;
                }
                else if(response.charAt(0) == nak.charAt(0))
                {
                    success = false;
                }
                else if(response.charAt(0) == stx.charAt(0))
                {
                    // Credit cancellation reply: waiter at 2-4, PLU 5-8, operator at 9, amount
                    // 10-14; a shorter reply throws and the outer catch returns null.
                    if(response.charAt(1) == "s".charAt(0))
                    {
                        success = true;
                        
                        // Supply order information in response
                        requestResponse.put("waiter", Integer.parseInt(response.substring(2, 5)));
                        requestResponse.put("plu", Integer.parseInt(response.substring(5, 9)));
                        requestResponse.put("operator", response.substring(9, 10));
                        requestResponse.put("amount", Integer.parseInt(response.substring(10, 15)));
                    }
                    // Dispenser response to waiter credits request
                    else if(response.charAt(1) == "m".charAt(0))
                    {
                        // Waiter credits reply: waiter 2-4, dispenser 5-7, PLU 8-11, operator 12,
                        // amount 13-17.
                        success = true;
                        
                        // Supply order information in response
                        requestResponse.put("waiter", Integer.parseInt(response.substring(2, 5)));
                        requestResponse.put("dispenser", Integer.parseInt(response.substring(5, 8)));
                        requestResponse.put("plu", Integer.parseInt(response.substring(8, 12)));
                        requestResponse.put("operator", response.substring(12, 13));
                        requestResponse.put("amount", Integer.parseInt(response.substring(13, 18)));
                    }
                    // Dispenser response
                    else if(response.charAt(1) == "n".charAt(0))
                    {
                        // Test reply: PLU at 2-5 and a 16-character title at 6-21.
                        success = true;
                        
                        // Get dispenser response
                        requestResponse.put("plu", Integer.parseInt(response.substring(2, 6)));
                        requestResponse.put("title", response.substring(6, 22));
                    }
                }
            }
            else if(doRespond)
            {
                // For a query, NAK counts as a successful exchange and carries only the method and
                // raw bytes.
                if(response.charAt(0) == nak.charAt(0))
                {
                    success = true;
                }
                else if(response.charAt(0) == stx.charAt(0))
                {
                    success = true;

                    // Query data reply offsets: waiter 1-3, party 4, table 5-8, PLU 9-13, amount
                    // 14-18, operator 19, dispenser 20-22, telegram number 27-28, so the reply
                    // must be at least 29 characters.
                    requestResponse.put("waiter", Integer.parseInt(response.substring(1, 4)));
                    requestResponse.put("party", Integer.parseInt(response.substring(4, 5)));
                    requestResponse.put("table", Integer.parseInt(response.substring(5, 9)));
                    requestResponse.put("plu", Integer.parseInt(response.substring(9, 14)));
                    requestResponse.put("amount", Integer.parseInt(response.substring(14, 19)));
                    requestResponse.put("operator", response.substring(19, 20));
                    requestResponse.put("dispenser", Integer.parseInt(response.substring(20, 23)));
                    requestResponse.put("telegram", Integer.parseInt(response.substring(27, 29)));
                }
            }


            requestResponse.put("success", success);
            
            // Only checksummed telegrams consume a number; ENQ, ACK and NAK leave it unchanged.
            if(useChecksums)
            {
                // Iterate telegram number but reset to 1 after 99
                telegramNumbers.put(queue, (telegramNumbers.get(queue) + 1));
                // After 99 the next number is 1, so the counter runs 98, 99, 1, 2.
                if(telegramNumbers.get(queue) > 99)
                {
                    telegramNumbers.put(queue, 1);
                }
            }
            
            // Releasing the slot lets the next waiting request see itself first on its next poll.
            removeQueueHash(queue, queueHash, false);
            return requestResponse;
        }
        catch(Exception e)
        {
            // Parse errors, missing keys, unknown hosts and receive timeouts all end here.
            TimedLog.println("main " + e.toString());
            
            removeQueueHash(queue, queueHash, false);
            return null;
        }
    }
    
    /**
     * Creates the dispenser's queue on first use and appends the hash at the end; an
     * already-queued hash keeps its earlier position and the method returns true, while a newly
     * added hash returns false.
     */
    public static synchronized boolean addQueueHash(String queue, String queueHash)
    {
        if(!requestQueues.containsKey(queue))
        {
            requestQueues.put(queue, new LinkedHashMap<String, String>());
        }
        if(requestQueues.get(queue).containsKey(queueHash))
        {
            // Hash is already queued
            return true;
        }
        TimedLog.println("Add hash: ["+queue+"] "+queueHash);
        // put returns the previous value, which is null for a new key.
        if(requestQueues.get(queue).put(queueHash, queueHash) != null)
        {
            return true;
        }
        
        return false;
    }
    
    /**
     * Longitudinal check byte: the XOR of all bytes, so 0x41 and 0x42 give 0x03; sign extension
     * into int does not affect the low eight bits kept by the final cast.
     */
    public static byte calculateLRC(byte[] bytes)
    {
        int LRC = 0;
        for(int i = 0; i < bytes.length; i++)
        {
            LRC ^= bytes[i];
        }
        return (byte)LRC;
    }
    
    /**
     * Requires that addQueueHash has already created this dispenser's queue; returns true both
     * when the hash was removed and when it was already gone.
     */
    public static synchronized boolean removeQueueHash(String queue, String queueHash, Boolean timedOut)
    {
        // Marks the hash before removing it so getNextQueueHash can skip it.
        if(timedOut)
        {
            // Add hash to list of timed out requests
            timedOutQueueHashes.put(queueHash, queueHash);
        }
        
        if(!requestQueues.get(queue).containsKey(queueHash))
        {
            TimedLog.println("Hash already removed: ["+queue+"] "+queueHash);
            return true;
        }
        TimedLog.println("Remove hash: ["+queue+"] "+queueHash);
        if(requestQueues.get(queue).remove(queueHash) != null)
        {
            return true;
        }
        
        return false;
    }
    
    /**
     * Walks the queue in insertion order and returns the first key it takes when the current
     * candidate is not marked timed out; an empty queue returns null.
     */
    public static synchronized String getNextQueueHash(String queue)
    {
        Iterator<?> it = requestQueues.get(queue).entrySet().iterator();
        String firstQueueElement = null;
        while(it.hasNext())
        {
            // Check if hash is marked as timed out
            if(!timedOutQueueHashes.containsKey(firstQueueElement))
            {
                // Advancing the iterator only in this branch is what moves the candidate forward
                // past earlier entries.
                Map.Entry<?, ?> pair = (Map.Entry<?, ?>)it.next();
                firstQueueElement = (String)pair.getKey();
                break;
            }
            
            TimedLog.println("Omitting timed out hash: ["+queue+"] "+firstQueueElement);
        }
        
        return firstQueueElement;
    }
}
