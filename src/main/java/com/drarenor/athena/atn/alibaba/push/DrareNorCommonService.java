package com.drarenor.athena.atn.alibaba.push;

import cn.jpush.android.service.JCommonService;

/**
 * 如果开发者需要覆写Service部分的逻辑，请参照此处实现类进行覆写，并修改AndroidManifest.xml中的<service></service>项的内容即可
 */
public class DrareNorCommonService extends JCommonService {
}
