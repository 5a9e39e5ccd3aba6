package app.garsanex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

@SuppressLint("HandlerLeak")
public class sign_up extends Activity 
{
	private String ErrorMessage = "Error";	// ошыбка или пустая строка
	private int ErrorCode = -1;				// код ошыбки или пустота
	
	// принимаем или не принимаем параметры
	private Boolean isFinish = false;
	// параметры
	private EditText SetLogin;
	private EditText SetMail;
	private EditText SetPasswd1;
	private EditText SetPasswd2;
	
	private SharedPreferences settings;
	private SharedPreferences.Editor PrefEditor;
	private static SharedPreferences MenuSettings;
	  	  
	  // Cancel
	  public void buttonPreferenceCancelOnclick(View v) 
	  { 
		  // Отменяем
		  finish();
	  }
	  
	  // Pref Register
	  public void buttonPreferenceRegisterClick(View v)
	  {
		  Resources ResString = getResources();
		  // получаем класс ресурса со строками
		  String ERROR_Message = "Error";	// переменная ошыбки
		  String login = SetLogin.getText().toString().trim();
		  String mail = SetMail.getText().toString().trim();
		  String passwd1 = SetPasswd1.getText().toString().trim();
		  String passwd2 = SetPasswd2.getText().toString().trim();
		  
		  // если длина строки логин >0 && строка мейл >0 && passwd1 >=6 && passwd2 >0 и passwd1 = passwd 2 и мейл корректен
		  if (login.length() > 0 && mail.length() > 0 && passwd1.length() >= 6 && passwd2.length() > 0 && passwd1.equals(passwd2) && validateEmail(mail))
		  {	// регистрируем пользователя в базе
			  // Диалог ОЖИДАНИЯ
			  final ProgressDialog progDial = ProgressDialog.show(this, "", "Registration...", true, false);
			  // поток
			  Thread t = new Thread()
			  {
				  public void run()
				  {
					  SoapObject request_registeruser = new SoapObject(Funcs.NAMESPACE, Funcs.METHOD_NAME_RegisterUser);
					  // передаём в метод параметры
					  request_registeruser.addProperty("user_name", login);
					  request_registeruser.addProperty("user_password", passwd1);
					  request_registeruser.addProperty("user_mail", mail);
					  SoapSerializationEnvelope soapEnvelop = new SoapSerializationEnvelope(SoapEnvelope.VER11);
					  soapEnvelop.implicitTypes = true;
					  soapEnvelop.encodingStyle = "http://www.w3.org/2001/XMLSchema";
					  soapEnvelop.dotNet = true;
					  soapEnvelop.setOutputSoapObject(request_registeruser);
					  HttpTransportSE transport = new HttpTransportSE(Funcs.URL);
					  Boolean callOk = true;
	
					  try 
					  {		// выполняем методы веб сервиса
						  transport.call(Funcs.SOAP_ACTION_RegisterUser, soapEnvelop);
					  }
					  catch (Exception e)
					  {		// если вышла исключительная ЦАРИВИТМИРЯН ОШЫБКА ИЛИ исключение
						  ErrorCode = -1;
						  e.printStackTrace(); // распечатываем исключение
						  ErrorMessage = e.getMessage(); // получаем строковое значение ошыбки
						  callOk = false;		// возвращаем callOk false
					  }
					  // если все методы выполнены Ok
					  SoapObject response = null;		// устанавливаем ссылку пакета в null
					  if(callOk)
					  {	// устанавливаем ответ
						  try 
						  {	// получаем полученный результат
							  response = (SoapObject) soapEnvelop.getResponse();
						  }
						  catch (SoapFault e) 
						  {	// Если ошыбка
							  ErrorCode = -1;					// код ошыбки равен -1
							  ErrorMessage = e.getMessage();	// установим строку ошыбки
							  e.printStackTrace();				// и распечатаем саму ошыбку
						  }
					  }
					  // проверяем, не пустой ли ответ
					  if(response != null)
					  {	// если общее количество результатов >0, т.е. таблица не пустая
						  if(response.getPropertyCount() > 0)
						  {	// если код результата равен -1
							  if (String.valueOf(response.getProperty("Resultcode")).equals("-1"))
							  {	// берём сообщение об ошыбке
								  ErrorMessage = String.valueOf(response.getProperty("Resultmessage"));
								  ErrorCode = -1;
							  }
							  else
							  {
								  ErrorCode = 1;
							  }
						  }
					  }
					  handler_.sendEmptyMessage(0);
					  progDial.dismiss();
				  }			  
			  };		// запускаем поток
			  t.start();
		  }
		  else
		  {	// Error
			  if (!validateEmail(mail))
			  {	// ERROR email
			  	ERROR_Message = ResString.getString(R.string.EnterCorrectUserEmail);
			  }
			  else if (login.length() == 0)
			  {	// ERROR Login
			  	ERROR_Message = ResString.getString(R.string.EnterUserName);
			  }
			  else if (mail.length() == 0)
			  {	// ERROR Mail
				ERROR_Message = ResString.getString(R.string.EnterUserEmail);
			  }
		  	  else if (passwd1.length() == 0 || passwd2.length() == 0 || !passwd1.equals(passwd2))
		  	  {	// Repeat password
		  	  	ERROR_Message = ResString.getString(R.string.RepeatPassword);
		  	  }
		  	  else if (passwd1.length() < 6)
		  	  {	// Пароль меньше 6 символов
		  		ERROR_Message = ResString.getString(R.string.Password6Characters);
		  	  }
			  // отображаем диалоговое окно ошыбки
			  showAlert(ERROR_Message);
		  }
	  }
	  
	// при создании экрана
    public void onCreate(Bundle icicle) 
    {
        super.onCreate(icicle);
        //и инициализируем layout
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.new_user);
        // здесь следует определить размеры экрана устройства
        // Объект класса WindowManager
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        // Дисплей по умолчанию
        Display disp = wm.getDefaultDisplay();
        int screenWidth = disp.getWidth();
        int screenHeight = disp.getHeight();
        int screen;
        if (screenWidth < screenHeight)
        {	// ширина экрана
        	screen = screenWidth;
        }
        else
        {	// высота экрана
        	screen = screenHeight;
        }
        LinearLayout LLSignUp = (LinearLayout) findViewById(R.id.LLSignUp);
        // устанавливаем ширину 90% от меньшей стороны экрана
        LLSignUp.getLayoutParams().width = (int) ((float)screen/100 * 90);
        // извлекаем из внутренней памяти значения
        settings = getSharedPreferences("PRIVATEDIARYCONST", MODE_PRIVATE);
        PrefEditor = settings.edit();
        SetLogin = (EditText)findViewById(R.id.editTextPreferenceSetLogin);
        SetMail = (EditText)findViewById(R.id.editTextPreferenceSetEmail);
        SetPasswd1 = (EditText)findViewById(R.id.editTextPreferenceSetPasswd1);
        SetPasswd2 = (EditText)findViewById(R.id.editTextPreferenceSetPasswd2);
        MenuSettings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        int BackgroundButton = R.drawable.button_states;
        if (MenuSettings.getBoolean("CheckBoxTransporantButton", false))
        {// если транспарантные кнопки обойдемся малой кровию
        	BackgroundButton = R.drawable.button_states_tr;
        }
        // само меню
        ((Button) findViewById(R.id.buttonRegister)).setBackgroundResource(BackgroundButton);
        ((Button) findViewById(R.id.buttonCancel)).setBackgroundResource(BackgroundButton);
        // фон лейоута
        LLSignUp.setBackgroundResource(Funcs.BorderResId);
    }
    
    private Handler handler_ = new Handler()
	{
		@SuppressLint("ShowToast")
		@Override
		public void handleMessage(Message msg) 
		{
			if(ErrorCode == -1)
			{	// показываем сообщение об ошыбке
				showAlert(ErrorMessage);
			}
			else
			{	// сохраняем логин и пароль
				PrefEditor.putString("PD_SignInLogin", SetLogin.getText().toString().trim());
				PrefEditor.putString("PD_SignInPasswd", SetPasswd1.getText().toString().trim());
				PrefEditor.commit();
				Toast.makeText(sign_up.this, getResources().getString(R.string.RegistrationSuccessful), Toast.LENGTH_LONG).show();
				finish();
			}
		}
	};
    
    @Override
    protected void onPause() 
    {
        super.onPause();
        Funcs.PassLockerOnPause();
    }

	@Override
	protected void onResume() 
	{
	    super.onResume();
	    Funcs.PassLockerOnResume(this);
	}

    public void showAlert(String message) 
    {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        
        // Setting Dialog Title
        alertDialog.setTitle(getResources().getString(R.string.Warning));
        // Setting OK Button
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() 
        {
                public void onClick(DialogInterface dialog, int which) 
                {
                	// Блок кода, который будет выполняться,
                	// когда пользователь нажимает на элемент
                }
        });
        // Setting Message
        alertDialog.setMessage(message);
        // Showing Alert Message
        alertDialog.show();
        
        SetPasswd1.setText("");
        SetPasswd2.setText("");
    }
    
    public boolean validateEmail(String email)
    {
		Pattern pattern;
		Matcher matcher;
		
    	final String EMAIL_PATTERN = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        pattern = Pattern.compile(EMAIL_PATTERN);
    	matcher = pattern.matcher(email);
        return matcher.matches();
    }
}
