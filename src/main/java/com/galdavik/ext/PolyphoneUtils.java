/*
 * Expands characters that have several pinyin readings into every combination of readings.
 * getPolyPhoneList turns one character into its list of readings through PinyinHelper. getCombi
 * takes one such list per character and builds their Cartesian product, using getC to add one list
 * at a time to the rows built so far. To bound the output, only the first MAX_POLYPHONE lists are
 * fully combined, and any later list adds just its first reading to every row.
 */
package com.galdavik.ext;

import java.util.ArrayList;

public class PolyphoneUtils {

    /**
     * Caps how many lists are fully combined; six two-reading lists already give 64 rows.
     */
    final static int MAX_POLYPHONE = 6;

    /**
     * 获取多音字列表
     */
    static ArrayList<String> getPolyPhoneList(char polyphone) {
        // A negative index means the character has no entry, and the method then returns null
        // rather than an empty list, so callers must check for null.
        int res = PinyinHelper.isPolyphone(polyphone);  //查找是否为多音字
        ArrayList<String> readings = new ArrayList<String>();
        if (res > -1) {
            String[] strArrays = PinyinHelper.getPolyPinyinsByIndex(res);
            for (int i = 0; i < strArrays.length; i++) {
                readings.add(strArrays[i]); //添加可能的情况
            }
        } else {
            return null;
        }
        return readings;
    }

    /**
     * 获得所有多音字可能情况
     */
    public static ArrayList<ArrayList<String>> getCombi(ArrayList<ArrayList<String>> polyArray) {
        // ****************求笛卡尔积**************************
        // 计数
        if (polyArray == null || polyArray.isEmpty()) {
            // Null or empty input yields an empty list, not null, unlike getPolyPhoneList.
            return new ArrayList<ArrayList<String>>();
        }
        // count is the product of the sizes of the lists that will be combined and is used only as
        // the initial capacity of result.
        int count = 1;
        int tempInt = 0;
        for (tempInt = 0; tempInt < polyArray.size() && tempInt < MAX_POLYPHONE; ++tempInt) {
            count = count * polyArray.get(tempInt).size();
        }
        ArrayList<ArrayList<String>> result = new ArrayList<ArrayList<String>>(count);
        // 初始化结果集合
        for (tempInt = 0; tempInt < polyArray.get(0).size(); ++tempInt) {
            result.add(new ArrayList<String>());
        }
        // 初始化第一个结果集
        for (tempInt = 0; tempInt < polyArray.get(0).size(); ++tempInt) {
            result.get(tempInt).add(polyArray.get(0).get(tempInt));
        }
        // 迭代添加剩下的集合
        for (tempInt = 1; tempInt < polyArray.size() && tempInt < MAX_POLYPHONE; ++tempInt) {
            // 笛卡尔此项的结果集
            result = getC(result, polyArray.get(tempInt));
        }
        //超出最大多音字个数限制，则只添加首拼音
        if (polyArray.size() > MAX_POLYPHONE) {
            // Lists past the cap add only their first reading, so the row count stays that of the
            // capped product.
            for (tempInt = MAX_POLYPHONE; tempInt < polyArray.size(); ++tempInt) {
                for (int i = 0; i < result.size(); i++) {
                    result.get(i).add(polyArray.get(tempInt).get(0));
                }
            }
        }
        return result;
    }

    /*
     * 笛卡尔结果集
     */
    private static ArrayList<ArrayList<String>> getC(final ArrayList<ArrayList<String>> result, final ArrayList<String> tempList) {
        // 临时结果
        ArrayList<ArrayList<String>> tempResult = result;
        // 基础结果
        ArrayList<ArrayList<String>> baseResult = new ArrayList<ArrayList<String>>(tempResult.size());
        // 克隆tempResult
        for (int tempInt = 0; tempInt < tempResult.size(); ++tempInt) {
            // baseResult is a deep copy of the rows as they stood, needed because the loop below
            // appends to the very row lists of the caller's result, which is modified in place and
            // returned.
            baseResult.add(new ArrayList<String>());
            for (int i = 0; i < tempResult.get(tempInt).size(); i++) {
                baseResult.get(tempInt).add(tempResult.get(tempInt).get(i));
            }
        }
        int baseResultSize = baseResult.size();
        // 笛卡尔积计算
        for (int tempInt = 0; tempInt < tempList.size(); ++tempInt) {
            // i次扩展
            for (int i = 0; i < baseResultSize; ++i) {
                // 新增一组结果
                if (tempInt > 0) {
                    // For the first reading (tempInt 0) the existing rows are extended in place;
                    // each later reading appends a fresh batch of baseResultSize rows.
                    tempResult.add(new ArrayList<String>());
                }
                // 基础复制
                for (int j = 0; tempInt > 0 && j < baseResult.get(i).size(); ++j) {
                    // Row tempInt*baseResultSize+i is base row i plus reading tempInt, so
                    // [[a],[b]] with [c,d,e] gives [a,c],[b,c],[a,d],[b,d],[a,e],[b,e]; an empty
                    // tempList leaves the rows unchanged.
                    tempResult.get(tempInt * baseResultSize + i).add(baseResult.get(i).get(j));
                }
                // 扩展加一
                tempResult.get(tempInt * baseResultSize + i).add(tempList.get(tempInt));
            }
        }
        return tempResult;
    }
}
