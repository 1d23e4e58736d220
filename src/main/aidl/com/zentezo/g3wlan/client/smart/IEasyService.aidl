package com.zentezo.g3wlan.client.smart;

// 供其他应用绑定：查询登录状态，登记/注销不参与检测的包名
interface IEasyService {
	int getLoginState();
	void setPackageName(String packageName);
	void deletePackageName(String packageName);
}
