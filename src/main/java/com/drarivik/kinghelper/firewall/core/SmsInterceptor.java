/*
 * Decides whether an incoming SMS matches a firewall rule, and records it as blocked when one
 * does. blockSms takes the fields of an SmsEvent, asks findMatchingRule for a FirewallRule and
 * passes a hit to SmsDao.logBlocked. findMatchingRule prepares GlobalHolder and the system rule
 * database, then picks a FirewallRules matcher by the GlobalHolder style.
 */
package com.drarivik.kinghelper.firewall.core;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import unnamed.FileUtils2;
import unnamed.FirewallRules;
import unnamed.FirewallRules.FirewallRule;
import unnamed.GlobalHolder;
import unnamed.PhoneNumberUtils2;
import unnamed.SmsDao;
import unnamed.ThemeStyle.DisplayStyle;

public class SmsInterceptor {

	/**
	 * Returns -1 when the event is already handled or no rule matches; otherwise it returns the id
	 * given by SmsDao.logBlocked.
	 */
	public long blockSms(SmsEvents.SmsEvent e) {
		Context context = null;
		context=e.context;
		String address = null;
		address = e.address;
		String body = null;
		body = e.body;
		long blockedSmsId = -1;
		if (!e.handled) {
			final long now = System.currentTimeMillis();
			final FirewallRule rule = findMatchingRule(context, address, body);
			android.util.Log.e("SmsRecvMonitor",
			"receive isBlockingSms cost:" + (System.currentTimeMillis() - now) + "ms");
			android.util.Log.e("SmsRecvMonitor", "receive a message,match rules:" + "rule=" + rule);
			if (rule != null) {
				SmsDao.open(context.getApplicationContext());
				blockedSmsId = SmsDao.logBlocked(address, body, e.time, rule);
			}
		}
		return blockedSmsId;
	}
	
	/**
	 * 是否拦截该条短信
	 * @param context
	 * @param address
	 * @param messageBody
	 * @return 匹配到的拦截规则，不拦截时为null
	 */
	public FirewallRule findMatchingRule(Context context, String address, String messageBody) {
		// init must run first because every later branch reads GlobalHolder state.
		GlobalHolder.getInstance().init(context);

		// 系统规则库不存在时复制一份
		final String dbName = GlobalHolder.getInstance().getLabel(context);
		// The rule database named by getLabel is copied from the asset only when it is absent, so
		// an existing file is kept.
		if (!FileUtils2.exists(dbName)) {
			FileUtils2.copyAsset(context, "firewall_sys_rules.db", dbName);
		}
		
		FirewallRule ret = null;

		Log.e("SmsRecvMonitor", "isBlockingSms=" + "InterceptMode=" + GlobalHolder.getInstance().getStyle());

		// Empty addresses and those starting with 12520 return null before normalization, so they
		// are never blocked.
		if (TextUtils.isEmpty(address) || address.startsWith("12520")) {
			return ret;
		}
		address = unnamed.NumberNormalizer.normalize(address);
		// checkPermission returns false, so matching runs only when GlobalHolder is active;
		// otherwise, and for any other style, the result is null.
		if (checkPermission(context) || GlobalHolder.getInstance().isActive()) {
			if (GlobalHolder.getInstance().getStyle() == DisplayStyle.Auto) {
				FirewallRules.open(context);
				// 自动模式
				ret = FirewallRules.matchAuto(address, messageBody, false);
			} else if (GlobalHolder.getInstance().getStyle() == DisplayStyle.Black) {
				// 黑名单模式
				FirewallRules.open(context);
				ret = FirewallRules.matchBlack(address, false);
				FirewallRules.open(context);
			} else if (GlobalHolder.getInstance().getStyle() == DisplayStyle.BlackStranger) {
				// 黑名单和陌生人模式
				FirewallRules.open(context);
				ret = FirewallRules.matchBlackStranger(address, false);
			} else if (GlobalHolder.getInstance().getStyle() == DisplayStyle.Custom) {
				// 用户自定义模式
				if (GlobalHolder.getInstance().isDefault()) {
					FirewallRules.open(context);
					ret = FirewallRules.matchBlack(address, false);
					if(ret != null){
						return ret;
					}
				}
				
				// If isVisible is set and containsNumber does not know the address, a rule is
				// built here with id 0, action 3, matchType 2, level 2 and an empty pattern.
				if (GlobalHolder.getInstance().isVisible() && !FirewallRules.containsNumber(context, address)) {
					ret = new FirewallRule();
					ret.id = 0;
					ret.action = 3;
					ret.title = context.getString(2131034292);
					ret.pattern = "";
					ret.matchType = 2;
					ret.summary = context.getString(2131034292);
					ret.level = 2;
				} else {
					if (GlobalHolder.getInstance().isEnabledFlag()) {
						String strNumbers = GlobalHolder.getInstance().getName();
						// The getName string is tested against the message body; a hit returns at
						// once with that string as its pattern, ahead of matchCustom.
						boolean isMatched = PhoneNumberUtils2.matchesPattern(strNumbers, messageBody);
						if (isMatched) {
							ret = new FirewallRule();
							ret.id = 0;
							ret.action = 3;
							ret.title = context.getString(2131034291);
							ret.pattern = strNumbers;
							ret.matchType = 2;
							ret.summary = null;
							ret.level = 2;
							return ret;
						}
					}

					if (GlobalHolder.getInstance().isLocked()){
						FirewallRules.open(context);
		
						// 其他规则有冲突以自定义规则为准
						FirewallRule tmp = FirewallRules.matchCustom(address, messageBody, false);
						if (tmp != null) {
							ret = tmp;//user custom rules
						}
					}
				}
			}
		}
		return ret;
	}
	
	public boolean checkPermission(Context context) {
		return false;
	}
}
