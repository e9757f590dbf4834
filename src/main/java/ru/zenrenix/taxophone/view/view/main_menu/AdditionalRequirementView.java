package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import ru.zenrenix.taxophone.R;

import base.BaseView;

/**
 * Дополнительный view для отображения либо комменатрия заказа, либо набора для набора телефона.
 */
public class AdditionalRequirementView
extends BaseView{

	public enum AdditionalViewType{
		COMMENT,
		PHONE
	}

	private AdditionalViewListener listener;
	private AdditionalViewType viewType;

	public AdditionalRequirementView(Context context){
		super(context);
		inflateLayout();
	}

	private void inflateLayout(){
		LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_requirement_additional_view, this, true);
	}

	@Override
	protected void updateViews(){
	}

	/**
	 * Устанавливает view, который нужно отобразить.
	 *
	 * @param view view, котороый нужно отобразить.
	 */
	public void setAdditionalView(View view){
		// Views of other types are still shown, but viewType keeps its previous value.
		if(view != null){
			if(view instanceof MenuCommentView){
				viewType = AdditionalViewType.COMMENT;
			}
			else if(view instanceof PhoneToDialView){
				viewType = AdditionalViewType.PHONE;
			}
			replaceContent(R.id.root, view);
		}
	}

	/**
	 * Обрабатывает action от нажатия на кнопку на доп. view.
	 *
	 * @return true - если обработка прошла успешно, иначе false.
	 */
	public boolean dispatchAction(){
		// Returns true when displayed with a listener even if viewType is null and nothing was
		// called.
		if(listener != null && isShown()){
			if(viewType == AdditionalViewType.COMMENT){
				listener.onCommentRequested();
			}
			else if(viewType == AdditionalViewType.PHONE){
				listener.onDone();
			}
			return true;
		}
		return false;
	}

	public void setListener(AdditionalViewListener listener){
		this.listener = listener;
	}

	public interface AdditionalViewListener{

		void onCommentRequested();

		void onDone();
	}
}
