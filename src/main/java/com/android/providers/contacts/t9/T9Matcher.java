/*
 * Matches a contact item against typed T9 keys: first against the name key, then, unless nameOnly
 * is set, against the normalized data. The name key mT9Key is split at ';' into segments, and each
 * segment is searched on its own. Within a segment, characters accepted by T9Utils.isInitial start
 * words. A key matches when its digits follow the words from some starting initial, each digit
 * either continuing the current word or starting the next one. The recursive matchName reports how
 * many words a match spans and sets bits for the matched positions in a shared BitSet;
 * T9NameMatchResult turns that count into level 1 or 3.
 */
package com.android.providers.contacts.t9;

import java.util.BitSet;

public class T9Matcher
{

    /**
     * data[T9KeyPos] already matches key[keyPos], and pos moves to the next initial or to end.
     * Returns the number of words the rest of the key spans from here, or 0 on failure.
     * matchDetail bits, offset by begin, are set only along the path that succeeds.
     */
    private static int matchName(String data, int begin, int end, int T9KeyPos, String key, int keyPos, BitSet matchDetail)
    {
        int pos = T9KeyPos+1;
        while(pos<end){
            if(T9Utils.isInitial(data.charAt(pos))){
                break;
            }else{
                ++pos;
            }
        }
        
        int result;

        // On the last word, the remaining key must equal the characters after T9KeyPos. Three
        // remaining digits, for example, are compared with data[T9KeyPos+1] through
        // data[T9KeyPos+3].
        if(pos==end){ // xiao => xiao, last character of T9 key
            // T9Key data:aa29373d
            //          |--|pos
            if(data.regionMatches(T9KeyPos+1,key,keyPos+1,key.length()-keyPos-1)){
                matchDetail.set(T9KeyPos-begin, T9KeyPos - begin + key.length() - keyPos);
                result = 1;
            }else{
                result = 0;
            }
        }else{
            //   x   iao => xiao+false
            //         |pos
            result = 0;
            
            // First choice: the next key digit is the initial of the following word, so the
            // current word contributes only its initial.
            if(T9Utils.converDigitToInitial(key.charAt(keyPos+1)) == data.charAt(pos)){
                // xiao  wang => wang
                //    |              |pos
                
                if(key.length()==keyPos+2){
                    matchDetail.set(T9KeyPos-begin);
                    matchDetail.set(pos-begin);
                    return 2;
                }
                
                result = matchName(data, begin, end, pos,  key, keyPos+1, matchDetail);
                if(result > 0){
                    matchDetail.set(T9KeyPos-begin);
                    return 1+result;
                }
            }
            
            // length of the current word without trailing spaces
            int length = pos - T9KeyPos;
            int spacePos = pos - 1;
            // Spaces just before the next initial are not part of the word. With T9KeyPos 2, pos 7
            // and spaces at 5 and 6, length drops from 5 to 3.
            while(data.charAt(spacePos)==' '){
                spacePos--;
                length--;
            }
            // If the remaining key fits inside the current word, it must match the word's next
            // characters, and the match ends here spanning one word.
            if(key.length()-keyPos<=length){
                // xiao  => xiao, middle character match count of T9 key
                //   x   iao => xiao
                //         |pos
                
                if(data.regionMatches(T9KeyPos+1,key,keyPos+1,key.length()-keyPos-1)){
                    matchDetail.set(T9KeyPos-begin, T9KeyPos - begin + key.length() - keyPos);
                    result = 1;
                }
            }else if(T9Utils.converDigitToInitial(key.charAt(keyPos+length))==data.charAt(pos)){
                // xi a   hui => xiahui
                //  |    |pos
                
                if(data.regionMatches(T9KeyPos+1,key,keyPos+1,length-1)){
                    if(keyPos+length+1==key.length()){
                        matchDetail.set(T9KeyPos-begin, pos-begin+1);
                        return 2;
                    }else{
                        result = matchName(data, begin, end, pos,  key, keyPos+length, matchDetail);
                        if(result > 0){
                            matchDetail.set(T9KeyPos-begin, pos-begin);
                            return 1+result;
                        }
                    }
                }
            }
        }
        return result;
    }
    
    private static int matchName(String data, int begin, int end, String key, BitSet matchDetail)
    {
        if(end - begin < key.length()){
            return 0;
        }else{
            int result;

            char firstT9Key = T9Utils.converDigitToInitial(key.charAt(0));
            // A start at or past stopIndex cannot fit the whole key. For begin 0, end 10 and a
            // 4-digit key, stopIndex is 7, so starts at 0 through 6 are tried. The first start
            // that matches wins, not the widest match.
            int stopIndex = end - key.length() + 1;
            int index, pos = begin;
            while((index = data.indexOf(firstT9Key, pos)) >= 0 && index < stopIndex){
                result = matchName(data, begin, end, index, key, 0, matchDetail);
                if(result>0){
                    return result;
                }else{
                    pos = index+1;
                }
            }
            return 0;
        }
    }
        
    public static T9MatchResult match(T9Item item, char key, boolean nameOnly)
    {
        // A single digit is matched by finding its initial anywhere in mT9Key. The segment that
        // holds it is then found by scanning back and forward to ';'.
        key = T9Utils.converDigitToInitial(key);
        
        int start = item.mT9Key==null ? -1 : item.mT9Key.indexOf(key);
        if (start < 0) {
            return nameOnly ? null : matchNumber(item, key);
        }else {
            int begin;
            for (begin = start; begin > 0; begin--) {
                if (item.mT9Key.charAt(begin - 1) == ';') {
                    break;
                }
            }
            int end = item.mT9Key.indexOf(';', start + 1);
            if(end<0){
                end = item.mT9Key.length();
            }
            T9NameMatchResult result = null;
            final BitSet matchDetail = T9Utils.getReusableBitSet();;
            matchDetail.set(start - begin);
            result = T9NameMatchResult.createInstance(item);
            // Level 1 is passed, so setMatchInfo gives 3 only when the segment has a single
            // initial, and 1 otherwise.
            result.setMatchInfo(1, begin, end, matchDetail);
            T9Utils.recyle(matchDetail);
            return result;
        }
    }
    
    
    public static T9MatchResult match(T9Item item, String data, boolean nameOnly)
    {
        T9NameMatchResult finalResult = null, result1 = null, result2 = null;
        final BitSet matchDetail = T9Utils.getReusableBitSet();;
        int start = 0;
        // Each segment is tried. The best result so far is kept in finalResult, and result2 serves
        // as scratch for the next segment, swapped in when its level is higher. A level-3 result
        // ends the loop, since setMatchInfo yields nothing higher.
        while (item.mT9Key!=null && start < item.mT9Key.length()) {

            int end = item.mT9Key.indexOf(';', start);
            if(end<0) end = item.mT9Key.length();

            matchDetail.clear();
            // T9Key data:aa29373d
            //          |  |end
            //          |start
            int matchLevel = matchName(item.mT9Key, start, end, data, matchDetail);
            
            if(matchLevel > 0){
                if(finalResult==null){
                    result1 = T9NameMatchResult.createInstance(item);
                    finalResult = result1;
                    result1.setMatchInfo(matchLevel, start, end, matchDetail);
                    // 31   liu
                    // 3164 liudehua
                    // whole name matched, return as soon as possible
                    if(finalResult.getMatchLevel() == 3){
                        break;
                    }
                }else{
                    if(result2==null){
                        result2 = T9NameMatchResult.createInstance(item);
                    }else{
                        result2.setItem(item);
                    }
                    result2.setMatchInfo(matchLevel, start, end, matchDetail);;
                    if(finalResult.getMatchLevel() < result2.getMatchLevel()){
                        T9NameMatchResult previous = finalResult;
                        finalResult = result2;
                        result2 = previous;
                    }
                }
            }
                
            start = end+1;
        }

        T9Utils.recyle(matchDetail);
        if(result2!=null){
            // The losing scratch result goes back to the one-slot pool; finalResult is never
            // recycled here.
            result2.recycle();
        }
        return finalResult==null&&!nameOnly ? matchNumber(item, data) : finalResult;
    }
    
    public static T9MatchResult matchNumber(T9Item item, char key)
    {
        // A number match is a plain substring test on the normalized data and gives a level-0
        // result.
        return item.mNormalizedData!=null && item.mNormalizedData.indexOf(key)>=0 ? 
                T9NumberMatchResult.createInstance(item) : null;
    }
    
    public static T9MatchResult matchNumber(T9Item item, String key)
    {
        return item.mNormalizedData!=null && item.mNormalizedData.indexOf(key)>=0 ? 
                T9NumberMatchResult.createInstance(item) : null;
    }
}
