/*
 * An empty subclass of JCommonService that adds nothing to its behaviour.
 */
package cn.beldero.cons;

import cn.jpush.android.service.JCommonService;

public class ConsJPushService extends JCommonService {
}
