// Stand-in server (test code): one service of the API, chosen by the "service" form field.
package net.pellaro.standin;

public interface Service {
	Reply handle(Call call) throws Exception;
}
