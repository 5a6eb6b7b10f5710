/*
 * Stand-in for the host web application that loads the plugin, which can't be had here: a Spring
 * Boot application that loads the plugin as a pf4j host would, on one class loader, and serves
 * its pages and controllers. Port 8080 (--server.port changes it).
 */
package standin.host;

import com.jadaptive.api.app.StartupAware;
import com.jadaptive.api.ui.pages.auth.Login;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;

import org.pf4j.DefaultPluginDescriptor;
import org.pf4j.DefaultPluginManager;
import org.pf4j.Plugin;
import org.pf4j.PluginWrapper;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;
import org.springframework.context.event.EventListener;

import standin.fcm.PushServer;

@SpringBootApplication
public class StandInHost {

	public static void main(String[] args) {
		SpringApplication.run(StandInHost.class, args);
	}

	/**
	 * Loads the plugin named by plugin.properties: creates and starts its plugin class, scans its
	 * package for components and registers each extension that is not a bean already.
	 */
	@Bean
	static BeanDefinitionRegistryPostProcessor pluginLoader() {
		return new BeanDefinitionRegistryPostProcessor() {
			@Override
			public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry registry) {
				// The plugin shares the application's class loader, unlike pf4j, which gives each
				// plugin a class loader of its own.
				var loader = StandInHost.class.getClassLoader();
				try (var in = loader.getResourceAsStream("plugin.properties")) {
					var descriptor = new Properties();
					descriptor.load(in);
					var className = descriptor.getProperty("plugin.class");
					var wrapper = new PluginWrapper(new DefaultPluginManager(), new DefaultPluginDescriptor(descriptor.getProperty("plugin.id"),
							"", className, descriptor.getProperty("plugin.version"), "", "", ""), null, loader);
					var pluginClass = loader.loadClass(className);
					((Plugin) pluginClass.getConstructor(PluginWrapper.class).newInstance(wrapper)).start();
					new ClassPathBeanDefinitionScanner(registry).scan(pluginClass.getPackageName());
					var beans = new HashSet<String>();
					for (var name : registry.getBeanDefinitionNames())
						beans.add(registry.getBeanDefinition(name).getBeanClassName());
					// Every extensions.idx on the class path is read, unlike pf4j, which reads
					// each plugin's own.
					for (var url : Collections.list(loader.getResources("META-INF/extensions.idx"))) {
						try (var index = new BufferedReader(new InputStreamReader(url.openStream()))) {
							for (var line = index.readLine(); line != null; line = index.readLine()) {
								if (!line.isBlank() && !line.startsWith("#") && beans.add(line))
									registry.registerBeanDefinition(line, new RootBeanDefinition(loader.loadClass(line)));
							}
						}
					}
				} catch (IOException | ReflectiveOperationException e) {
					throw new IllegalStateException("The plugin could not be loaded.", e);
				}
			}

			@Override
			public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) {
			}
		};
	}

	/**
	 * The stand-in for Firebase Cloud Messaging, started before the plugin.
	 */
	@Bean
	PushServer pushServer() throws IOException, GeneralSecurityException {
		return new PushServer();
	}

	@Bean
	Login login() {
		return new Login();
	}

	@EventListener
	void started(ApplicationReadyEvent event) {
		event.getApplicationContext().getBeansOfType(StartupAware.class).values()
				.forEach(StartupAware::onApplicationStartup);
	}
}
